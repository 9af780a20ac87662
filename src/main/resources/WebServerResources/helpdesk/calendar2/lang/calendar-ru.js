/* The calendar's language (names from the browser): calendar-ru.js */
Calendar.lang = 'ru';
