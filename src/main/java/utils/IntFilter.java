/*
 * Lets only digits into a text document. An insertion or replacement is passed on unchanged when
 * every character is a digit and is dropped whole otherwise, so "12x" adds nothing, not even "12".
 */
package utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class IntFilter extends DocumentFilter
{
  @Override
  public void insertString(final FilterBypass bypass, final int offset, final String text, final AttributeSet attributes) throws BadLocationException
  {
    if (isDigits(text))
    {
      super.insertString(bypass, offset, text, attributes);
    }
  }

  //*************************************************************************************************************************************/

  @Override
  public void replace(final FilterBypass bypass, final int offset, final int length, final String text, final AttributeSet attributes) throws BadLocationException
  {
    // A null or empty text passes, so deleting a selection still works.
    if (isDigits(text))
    {
      super.replace(bypass, offset, length, text, attributes);
    }
  }

  //*************************************************************************************************************************************/

  private static boolean isDigits(final String text)
  {
    // Character.isDigit accepts digits of any script, not only 0 to 9, and allMatch on an empty
    // string is true.
    return(text == null || text.chars().allMatch(Character::isDigit));
  }

}// end IntFilter
