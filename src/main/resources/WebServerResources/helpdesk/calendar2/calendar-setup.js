/* Stand-in for calendar2's set-up script, written for this project: Calendar.setup({inputField,
   ifFormat, button, firstDay}) opens the calendar for the field (ids) when the button is clicked
   (the field itself without a button). */
Calendar.setup = function(params) {
	var field = document.getElementById(params.inputField), button = document.getElementById(params.button || params.inputField);
	if (field && button) {
		button.onclick = function() {
			Calendar.show(field, params.ifFormat || '%Y/%m/%d', params.firstDay, button);
			return false;
		};
	}
};
