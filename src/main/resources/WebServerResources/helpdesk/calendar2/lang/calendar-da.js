/* The calendar's language (names from the browser): calendar-da.js */
Calendar.lang = 'da';
