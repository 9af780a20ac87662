/* The calendar's language (names from the browser): calendar-ro.js */
Calendar.lang = 'ro';
