/* The calendar's language (names from the browser): calendar-lt.js */
Calendar.lang = 'lt';
