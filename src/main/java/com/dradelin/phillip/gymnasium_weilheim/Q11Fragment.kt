package com.dradelin.phillip.gymnasium_weilheim

/**
 * The Q11 page: EventFragment's steps for the Q11 PDF, with the storage permission request code 2.
 */
class Q11Fragment : EventFragment(
        R.layout.fragment_q11, R.id.PDFViewQ11, R.id.imageButtonRefreshQ11,
        "q11.pdf", "https://www.gymnasium-weilheim.de/fileadmin/docs/Q11.pdf", 2
)
