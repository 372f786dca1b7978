/**
 * Russian labels for the commands, screen titles and messages.
 */
public class Locale { 
   static final String EXIT = "Выход";
   static final String BACK = "Назад";
   static final String TRANSLATE = "Перевод";
   static final String PREFIX = "Префикс слова";
   static final String ONE_MINUTE = "Минуточку";
   static final String SEARCHING = "Идёт поиск...";
   static final String NO_VARIANTS = "Нет вариантов";
   static final String SELECT_WORD = "Выбор слова";
   static final String HISTORY = "История";
   static final String BY_TIME = "По времени";
   static final String BY_FREQUENCY = "По частоте";
}
