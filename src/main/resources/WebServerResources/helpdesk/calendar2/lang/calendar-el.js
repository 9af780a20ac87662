/* The calendar's language (names from the browser): calendar-el.js */
Calendar.lang = 'el';
