/* BBCode editing: insertBBCode(fieldId, tag[, value]) wraps the selected text of the text area in
   [tag]...[/tag] ([tag=value] when a value is given) and leaves the selection inside. */
function insertBBCode(fieldId, tag, value) {
	var field = document.getElementById(fieldId);
	if (!field) {
		return false;
	}
	var start = field.selectionStart, end = field.selectionEnd;
	var open = '[' + tag + (value ? '=' + value : '') + ']', close = '[/' + tag + ']';
	field.value = field.value.substring(0, start) + open + field.value.substring(start, end) + close + field.value.substring(end);
	field.focus();
	field.setSelectionRange(start + open.length, end + open.length);
	return false;
}
