<script type="text/javascript">
var csrfTokenName = _CSRF_TOKEN_NAME_;
var csrfTokenValue = _CSRF_TOKEN_VALUE_;
var isCSRFGuardEnabled = _IS_CSRF_GUARD_ENABLED_;
</script>
