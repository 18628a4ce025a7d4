package im.common.strings;

import im.common.Ensure;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex
{
   /**
    * Match the input against each of the patterns given. The returned matcher has {@link Matcher#matches()}
    * already called
    *
    * @param input Input to match
    * @param patterns Patterns to use (in given order)
    * @return The matcher for the first pattern that matches, else the Matcher for the last pattern
    */
   public static Matcher matchFirst(CharSequence input, Pattern... patterns)
   {
      Matcher matcher = null;
      for(Pattern pattern : patterns)
      {
         matcher = Ensure.notNull(pattern.matcher(input));
         if (matcher.matches()) break;
      }

      return Ensure.notNull(matcher);
   }

   public static Pattern compile(String regex)
   {
      return Ensure.notNull(Pattern.compile(regex));
   }

   public static Pattern compile(String regex, int flags)
   {
      return Ensure.notNull(Pattern.compile(regex, flags));
   }

   public static Pattern compileCaseInsensitive(String regex)
   {
      return Ensure.notNull(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
   }

   private Regex()
   {
   }

}
