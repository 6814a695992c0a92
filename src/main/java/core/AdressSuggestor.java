/*
 * Offers completions for a text field: every word of a list that starts with the field's current
 * text is shown as a label in a borderless popup placed right under the field, and clicking one
 * puts that word into the field. The field's document listener calls textChanged on each insertion
 * or removal, which rebuilds the popup through wordTyped. mPicking is the one piece of shared
 * state: it is set only while a clicked word is written into the field, so the events that this
 * write causes do not reopen the popup.
 */
package core;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AdressSuggestor
{
  private final JTextField mTextField;
  private final JWindow mPopup;
  private final JPanel mPanel;
  private final Color mTextColor;
  private final Color mFocusedColor;

  /**
   * Replaced whole by setDictionary; the list passed in is kept itself, so later changes the
   * caller makes to it show up in the next search.
   */
  private ArrayList<String> mWords;
  private boolean mPicking = false;

  public AdressSuggestor(final JTextField textField, final Window container, final ArrayList<String> words, final Color popupBackground, final Color textColor, final Color suggestionFocusedColor, final float opacity)
  {
    mTextField = textField;
    mTextColor = textColor;
    mFocusedColor = suggestionFocusedColor;
    setDictionary(words);

    // One column, with as many equal rows as there are matches.
    mPanel = new JPanel(new GridLayout(0, 1));
    mPanel.setBackground(popupBackground);

    mPopup = new JWindow(container);
    // A window that cannot take focus leaves the caret and the keystrokes in the text field while
    // the popup is open.
    mPopup.setFocusableWindowState(false);
    // Window.setOpacity takes 0.0 to 1.0 and throws IllegalArgumentException outside that range.
    mPopup.setOpacity(opacity);
    mPopup.getContentPane().add(mPanel);

    mTextField.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void insertUpdate(final DocumentEvent event)
      {
        textChanged();
      }

      @Override
      public void removeUpdate(final DocumentEvent event)
      {
        textChanged();
      }

      // Only attribute changes arrive here, never text, so the suggestions stay as they are.
      @Override
      public void changedUpdate(final DocumentEvent event)
      {
      }
    });
  }

  //*************************************************************************************************************************************/

  public void setDictionary(final ArrayList<String> words)
  {
    // A null list becomes a new empty one, so wordTyped can always loop over mWords.
    mWords = (words != null) ? words : new ArrayList<String>();
  }

  //*************************************************************************************************************************************/

  public boolean wordTyped(final String typedWord)
  {
    mPanel.removeAll();

    if (typedWord != null && typedWord.isEmpty() == false)
    {
      for (final String word : mWords)
      {
        if (word.startsWith(typedWord))
        {
          mPanel.add(createSuggestion(word));
        }
      }
    }

    final boolean found = mPanel.getComponentCount() > 0;

    if (found)
    {
      // pack sizes the popup to its labels, and the popup is then widened to the field when it is
      // narrower: a 90-pixel list under a 150-pixel field becomes 150 wide, and the packed height
      // is kept.
      mPopup.pack();
      mPopup.setSize(Math.max(mPopup.getWidth(), mTextField.getWidth()), mPopup.getHeight());

      // getLocationOnScreen throws IllegalComponentStateException when the field is not showing,
      // so this must run while the field is on screen.
      final Point location = mTextField.getLocationOnScreen();
      mPopup.setLocation(location.x, location.y + mTextField.getHeight());
      mPopup.setVisible(true);
    }
    else
    {
      mPopup.setVisible(false);
    }

    return(found);
  }

  //*************************************************************************************************************************************/

  private void textChanged()
  {
    // While a clicked suggestion is being written, the search is skipped. Otherwise the new text,
    // which matches its own word, would show the popup again.
    if (mPicking == false)
    {
      wordTyped(mTextField.getText());
    }
  }

  //*************************************************************************************************************************************/

  private JLabel createSuggestion(final String word)
  {
    final JLabel label = new JLabel(word);
    label.setForeground(mTextColor);

    label.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(final MouseEvent event)
      {
        // The flag is raised before setText, which fires a removal and then an insertion, and it
        // is lowered only after both. The popup is hidden here because wordTyped did not run.
        mPicking = true;
        mTextField.setText(word);
        mPicking = false;
        mPopup.setVisible(false);
      }

      @Override
      public void mouseEntered(final MouseEvent event)
      {
        // Hovering swaps to the focused colour and leaving restores the text colour; this is the
        // only cue to which suggestion the mouse is on.
        label.setForeground(mFocusedColor);
      }

      @Override
      public void mouseExited(final MouseEvent event)
      {
        label.setForeground(mTextColor);
      }
    });

    return(label);
  }

}// end AdressSuggestor
