/* The calendar's language (names from the browser): calendar-he.js */
Calendar.lang = 'he';
