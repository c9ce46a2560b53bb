<div class="tx-jn-phpcontentelement"><a href="fileadmin/docs/Informationen.pdf">Informationen</a></div>
