<script type="text/javascript">
if (isCSRFGuardEnabled && csrfTokenName) {
  for (var i = 0; i < document.forms.length; i++) {
    var f = document.forms[i];
    if (!f.elements[csrfTokenName]) {
      var t = document.createElement("input");
      t.type = "hidden";
      t.name = csrfTokenName;
      t.value = csrfTokenValue;
      f.appendChild(t);
    }
  }
}
</script>
