package com.dradelin.phillip.gymnasium_weilheim

/**
 * The Q12 page: EventFragment's steps for the Q12 PDF, with the storage permission request code 3.
 */
class Q12Fragment : EventFragment(
        R.layout.fragment_q12, R.id.PDFViewQ12, R.id.imageButtonRefreshQ12,
        "q12.pdf", "https://www.gymnasium-weilheim.de/fileadmin/docs/Q12.pdf", 3
)
