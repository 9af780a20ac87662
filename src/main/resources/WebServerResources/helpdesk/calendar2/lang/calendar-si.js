/* The calendar's language (names from the browser): calendar-si.js */
Calendar.lang = 'sl';
