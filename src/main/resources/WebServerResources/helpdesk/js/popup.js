/* Pop-up help and tips: showPopup(id, event) shows the element of that id beside the mouse (true
   when there is one), hideCurrentPopup() hides the one shown. */
var currentPopup = null;

function showPopup(id, event) {
	hideCurrentPopup();
	var popup = document.getElementById(id);
	if (!popup) {
		return false;
	}
	popup.style.position = 'absolute';
	popup.style.left = (event.pageX + 12) + 'px';
	popup.style.top = (event.pageY + 12) + 'px';
	popup.style.zIndex = 100;
	popup.style.display = 'block';
	popup.style.visibility = 'visible';
	currentPopup = popup;
	return true;
}

function hideCurrentPopup() {
	if (currentPopup) {
		currentPopup.style.display = 'none';
		currentPopup = null;
	}
}
