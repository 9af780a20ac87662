/* Stand-in for the ddaccordion accordion script (no registry serves it), written for this project:
   ddaccordion.init({headerclass, contentclass, collapseprev}) makes each element of the header
   class, once the page has loaded, open or close the element of the content class of the same
   index when clicked (closing the others with collapseprev). Uses jQuery by name. */
var ddaccordion = {
	init: function(config) {
		jQuery(function() {
			var headers = jQuery('.' + config.headerclass), contents = jQuery('.' + config.contentclass);
			headers.css('cursor', 'pointer').each(function(i) {
				jQuery(this).click(function() {
					if (config.collapseprev) {
						contents.not(contents.eq(i)).hide();
					}
					contents.eq(i).toggle();
					return false;
				});
			});
		});
	}
};
