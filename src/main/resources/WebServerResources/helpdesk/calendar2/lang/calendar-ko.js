/* The calendar's language (names from the browser): calendar-ko.js */
Calendar.lang = 'ko';
