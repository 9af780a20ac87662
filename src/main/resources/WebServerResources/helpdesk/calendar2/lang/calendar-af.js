/* The calendar's language (names from the browser): calendar-af.js */
Calendar.lang = 'af';
