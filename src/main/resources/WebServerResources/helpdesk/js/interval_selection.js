/* Interval selection: showIntervalFields(select, prefix) shows the element "<prefix><value>" of the
   interval type chosen in the select and hides those of the other types. */
function showIntervalFields(select, prefix) {
	for (var i = 0; i < select.options.length; i++) {
		var fields = document.getElementById(prefix + select.options[i].value);
		if (fields) {
			fields.style.display = select.options[i].selected ? '' : 'none';
		}
	}
}
