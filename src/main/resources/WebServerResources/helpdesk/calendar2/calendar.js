/* Stand-in for the calendar2 DHTML date picker (no registry serves it), written for this project:
   Calendar.show(field, format, firstDay, anchor) opens a month below the anchor element; a click on
   a day writes that date into the field in the strftime format (%Y %y %m %d %e %b %B %H %k %I %l
   %M %S %p %%). Month and day names come from the browser for Calendar.lang, which the language
   file lang/calendar-<code>.js sets; calendar-setup.js adds Calendar.setup. */
var Calendar = {
	lang: 'en',
	_names: function(options, dates) {
		var f;
		try { f = new Intl.DateTimeFormat(Calendar.lang, options); } catch (e) { f = new Intl.DateTimeFormat('en', options); }
		return dates.map(function(d) { return f.format(d); });
	},
	format: function(date, format) {
		var two = function(n) { return (n < 10 ? '0' : '') + n; }, h = date.getHours(), h12 = h % 12 || 12;
		var values = { Y: date.getFullYear(), y: two(date.getFullYear() % 100), m: two(date.getMonth() + 1), d: two(date.getDate()),
			e: date.getDate(), b: Calendar._names({ month: 'short' }, [date])[0], B: Calendar._names({ month: 'long' }, [date])[0],
			H: two(h), k: h, I: two(h12), l: h12, M: two(date.getMinutes()), S: two(date.getSeconds()), p: h < 12 ? 'AM' : 'PM', '%': '%' };
		return format.replace(/%([a-zA-Z%])/g, function(m, c) { return c in values ? values[c] : ''; });
	},
	show: function(field, format, firstDay, anchor) {
		var old = document.getElementById('calendarPopup');
		if (old) { old.parentNode.removeChild(old); }
		var now = new Date(), month = new Date(now.getFullYear(), now.getMonth(), 1);
		var box = document.createElement('div');
		box.id = 'calendarPopup';
		box.className = 'calendar';
		var r = (anchor || field).getBoundingClientRect();
		box.style.left = (r.left + window.scrollX) + 'px';
		box.style.top = (r.bottom + window.scrollY) + 'px';
		document.body.appendChild(box);
		var draw = function() {
			var days = [], start = (month.getDay() - (firstDay || 0) + 7) % 7, html = [];
			for (var i = 0; i < 7; i++) { days.push(new Date(2000, 0, 2 + i + (firstDay || 0))); }
			html.push('<table><tr><th class="nav" data-step="-1">&laquo;</th><th colspan="5">' + Calendar._names({ month: 'long', year: 'numeric' }, [month])[0]
				+ '</th><th class="nav" data-step="1">&raquo;</th></tr><tr>');
			Calendar._names({ weekday: 'short' }, days).forEach(function(n) { html.push('<th>' + n + '</th>'); });
			html.push('</tr><tr>');
			var count = new Date(month.getFullYear(), month.getMonth() + 1, 0).getDate();
			for (var c = 0; c < start + count; c++) {
				if (c > 0 && c % 7 == 0) { html.push('</tr><tr>'); }
				html.push(c < start ? '<td></td>' : '<td class="day">' + (c - start + 1) + '</td>');
			}
			box.innerHTML = html.join('') + '</tr></table>';
		};
		box.onclick = function(event) {
			var t = event.target;
			if (t.getAttribute('data-step')) {
				month = new Date(month.getFullYear(), month.getMonth() + Number(t.getAttribute('data-step')), 1);
				draw();
			} else if (t.className == 'day') {
				field.value = Calendar.format(new Date(month.getFullYear(), month.getMonth(), Number(t.innerHTML)), format);
				box.parentNode.removeChild(box);
			}
		};
		draw();
	}
};
