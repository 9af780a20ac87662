/* The calendar's language (names from the browser): calendar-bg.js */
Calendar.lang = 'bg';
