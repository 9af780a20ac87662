/* The calendar's language (names from the browser): calendar-hr.js */
Calendar.lang = 'hr';
