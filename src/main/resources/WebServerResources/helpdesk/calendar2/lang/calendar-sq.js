/* The calendar's language (names from the browser): calendar-sq.js */
Calendar.lang = 'sq';
