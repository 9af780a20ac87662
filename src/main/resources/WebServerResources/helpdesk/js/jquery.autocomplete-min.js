/* Stand-in for the jQuery Autocomplete plug-in (no registry serves it), written for this project:
   jQuery(field).autocomplete({lookup | serviceUrl, fnFormatResult, onSelect, delimiter,
   deferRequestBy, width}) offers, while the user types, the entries of the lookup array that
   contain the typed text, or those of the server's answer to serviceUrl?query=<text> (the object
   literal {query, suggestions, data}); a click on one puts it in the field and calls
   onSelect(value, data). jQuery UI's own autocomplete widget, loaded later, does not replace it. */
(function($) {
	function plugin(o) {
		return this.each(function() {
			var field = $(this).attr('autocomplete', 'off'), timer = null;
			var list = $('<div class="autocomplete"></div>').css({ position: 'absolute', display: 'none', background: '#fff', border: '1px solid #999', zIndex: 1000, cursor: 'default' }).appendTo(document.body);
			function typed() {
				var v = field.val();
				return o.delimiter ? $.trim(v.substring(v.lastIndexOf(o.delimiter) + 1)) : v;
			}
			function show(q, suggestions, data) {
				list.empty();
				$.each(suggestions, function(i, value) {
					var html = o.fnFormatResult ? o.fnFormatResult(value, data[i], q) : $('<span/>').text(value).html();
					$('<div/>').html(html).appendTo(list).mousedown(function() {
						var v = field.val(), cut = o.delimiter ? v.lastIndexOf(o.delimiter) + 1 : 0;
						field.val(v.substring(0, cut) + (cut > 0 ? ' ' : '') + value);
						list.hide();
						if (o.onSelect) { o.onSelect(value, data[i]); }
					});
				});
				var at = field.offset();
				list.css({ left: at.left, top: at.top + field.outerHeight(), width: o.width || field.outerWidth() }).toggle(suggestions.length > 0);
			}
			function lookUp() {
				var q = typed();
				if (!q) { list.hide(); return; }
				if (o.lookup) {
					show(q, $.grep(o.lookup, function(v) { return v.toLowerCase().indexOf(q.toLowerCase()) >= 0; }), []);
				} else {
					$.get(o.serviceUrl + (o.serviceUrl.indexOf('?') >= 0 ? '&' : '?') + 'query=' + encodeURIComponent(q), function(text) {
						var answer = (0, eval)('(' + text + ')');
						if (answer && typed() == q) { show(q, answer.suggestions, answer.data || []); }
					}, 'text');
				}
			}
			field.keyup(function() { clearTimeout(timer); timer = setTimeout(lookUp, o.deferRequestBy || 0); }).blur(function() { list.hide(); });
		});
	}
	Object.defineProperty($.fn, 'autocomplete', { value: plugin, writable: false });
})(jQuery);
