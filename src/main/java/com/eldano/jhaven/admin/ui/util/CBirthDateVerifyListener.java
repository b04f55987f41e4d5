/*
 * Filters keystrokes and pastes into an SWT Text that holds a masked date in the form MM-DD-YYYY,
 * with dashes fixed at positions 2 and 5. verifyText vetoes the original edit, except when the
 * whole default mask is set. It then builds the text it accepts and inserts that text while
 * detached from the field, so the mask survives typing, pasting and deleting. Besides dates it
 * accepts the markers "-", "--------" and "=", tracked in checkField. It also accepts an all-nines
 * date, which is exempt from the month and day limits through is99Entered. Month and day are
 * checked against a reused Calendar, and most accepted edits clear dateFieldEditor's display
 * value.
 */
package com.eldano.jhaven.admin.ui.util;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.editor.DateFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateVerifyListener;

public class CBirthDateVerifyListener extends DateVerifyListener {
    public static final String DEFAULT_VALUE = "  -  -    ";
    
    public static final String NON_ASSESSED  = "-";
    public final static String VOLUNTARILY_SKIPPED = "=";
    public final static String ONGOING = "--------";

	public static final String NINE_DATE = "99-99-9999";
    
    /**
     * Group 1 is the month, group 2 the day and group 3 the year; each group may be partly blank,
     * so "1 -  -    " still matches, with month "1 ".
     */
    public final Pattern datePattern = Pattern.compile( "(.{0,2})-(.{0,2})-(.{0,4})" );

    /**
     * Reused across calls; verifyText resets month, day and year before each validation so earlier
     * input does not carry over.
     */
    private final Calendar calendar = Calendar.getInstance();
    private Text textFieldNonAssessed;
    private Text textFieldVoluntarilySkipped;
    /**
     * Must be set before digits or markers are typed, since verifyText calls setDisplayValue on
     * it.
     */
    private DateFieldEditor dateFieldEditor;
    /**
     * Collects marker characters typed so far, indexed by caret position, so a second "-" after
     * the first can turn into ONGOING.
     */
    private StringBuilder checkField = new StringBuilder();
    private boolean dateOnly = false;
    // ongoing by default, until set to false
    private boolean ongoing = true;
    private Question question;
    

    public CBirthDateVerifyListener()
    {
    }

    /**
     * Tries the cases in order: default mask, marker text, a 10-character paste, deletion, then
     * typed digits; each accepted case inserts its own text and returns.
     */
    public void verifyText( VerifyEvent e )
    {
        Text textField = (Text)e.widget;
        e.doit = false;

        if ( e.text.equals( DEFAULT_VALUE ) )
        {
            e.doit = true;
            return;
        }

        StringBuilder buffer =
            new StringBuilder( e.text );
        char[] chars = new char[ buffer.length() ];
        buffer.getChars( 0, chars.length, chars, 0 );
        for ( int i = 0; i < chars.length; i++ )	{
            // Marker path, with ongoing true: "-" typed at 0 makes checkField "-" and the field
            // shows "-"; another "-" at 1 makes "--", which replaces the field with ONGOING and
            // empties checkField.
            if ( e.text.trim().equals( NON_ASSESSED )
                    || (e.text.trim().equals(ONGOING) && this.ongoing )
                    || e.text.trim().equals(VOLUNTARILY_SKIPPED) )
            {
            	// An empty checkField is seeded with "-" so that replace at position 0 has a
            	// character to overwrite.
            	if(checkField == null ||checkField.length()==0){
            		checkField.append("-");
            	}
            	// A marker typed past the accumulated ones has no slot in checkField.
            	if ( e.start > checkField.length() ) {
            		return;
            	}
                checkField.replace( e.start, e.start + 1, e.text.trim() );
                
                if ( checkField.toString().trim().equals( NON_ASSESSED )) {
                	textField.removeVerifyListener( this );
                	textField.setText(NON_ASSESSED);
                	textField.setSelection(1, 1);
                	dateFieldEditor.setDisplayValue("");
                	textField.addVerifyListener( this );
               } else if ( ongoing ) {
               	if (checkField.toString().trim().equals( "--" ) || checkField.toString().trim().equals(ONGOING)) {
		           	textField.removeVerifyListener( this );
		            textField.setText(ONGOING);
		            dateFieldEditor.setDisplayValue("");
		            resetCheckField();
		           	textField.addVerifyListener( this );
               	}
               }else{
            	   dateFieldEditor.setDisplayValue("");
            	   // With ongoing false, a marker character outside the dash slots ends the event
            	   // unchanged, so "=" typed at 0 is dropped.
            	   if (i != 2 && i != 5 && ('0' > chars[i] || '9' < chars[i])) {
            		   return;
            	   }
               }
            }

            else if ( i == 2 || i == 5 )
            {
            }
            else if ( ( i == 0 || i == 1 || i == 3 || i == 4 )
                    && chars[i] == ' ' )
            {             
            }
            else if ( '0' <= chars[i] && chars[i] <= '9' )
            {
        		// Each typed digit clears the editor's display value before the text is checked
        		// further.
        		dateFieldEditor.setDisplayValue("");
            }
            else
            {
                // Any other character rejects the whole edit.
                return;
            }
            
            
            
        }

        // A 10-character paste of NINE_DATE, or any 10-character text sent with Ctrl held, is
        // inserted as is, skipping the per-position and calendar checks; the caret then returns to
        // its old place if that was inside the mask.
        if ( e.text.trim().length() == 10
                && ( e.text.equals( NINE_DATE )
                        || ( e.stateMask & SWT.CTRL ) != 0 ) )
        {
            int carPos = textField.getCaretPosition();
            textField.setSelection( e.start, e.start + buffer.length() );
            // Detaching the listener keeps insert from raising a verify event that this method
            // would handle again.
            textField.removeVerifyListener( this );
            try
            {
                textField.insert( buffer.toString() );
                if(carPos<10){
                    textField.setSelection( carPos, carPos );
                    textField.insert("");
                }
            }
            finally
            {
                textField.addVerifyListener( this );
            }
            return;
        }

        // Deletion writes the mask back instead of removing characters: deleting positions 1 to 6
        // inserts " -  -", so the field keeps its length and dashes.
        if ( e.character == SWT.BS
                || e.character == SWT.DEL
                || e.text.length() == 0 )
        {
            StringBuilder b = new StringBuilder();
            for ( int i = e.start; i < e.end; i++ )
            {
                if ( i == 2 || i == 5 )
                    b.append( '-' );
                else
                    b.append( ' ' );
            }
            textField.setSelection( e.start, e.start + b.length() );
            textField.removeVerifyListener( this );
            try
            {
                textField.insert( b.toString() );
                // The display value is cleared only when the blanked range is a single space or
                // the eight characters from 0 to 8.
                if(b.toString().equals("  -  -  ") 
                		|| b.toString().equals(" ")){
                	dateFieldEditor.setDisplayValue("");
                }
            }
            finally
            {
                textField.addVerifyListener( this );
            }
            textField.setSelection( e.start, e.start );
            return;
        }

        // Positions past index 9, the last year digit, are outside the mask and ignored.
        int start = e.start;
        if ( start > 9 )
            return;

        // index counts the buffer characters handled so far, so start + index is the field
        // position the current character lands on; a dash is inserted into buffer when that
        // position is 2 or 5.
        int index = 0;

        for ( int i = 0; i < chars.length; i++ )
        {
            if ( start + index == 2 || start + index == 5 )
            {
                if ( chars[i] == '-' )
                {
                    index++;
                    continue;
                }
                // Example: typing "3" at position 2 makes buffer "-3", so the digit lands at 3,
                // the day's tens slot.
                buffer.insert( index++, '-' );
            }
            boolean isValidSingleDigit = chars[i] >= '0'
                    && '9' >= chars[i]; 
            boolean isValidLocationForSpace = (i == 0 || i == 1 || i == 3 || i == 4)
                    	&& chars[i] == ' ';
            if ( !isValidSingleDigit && !isValidLocationForSpace)
                return;
            // Unless an all-nines entry is being continued, the month's tens digit is limited to 0
            // or 1 and the day's tens digit to 0 through 3.
            if(!is99Entered(textField.getText(), chars[i], start + index)){
                if ( start + index == 0 && '1' < chars[i] )
                    return;
                if ( start + index == 3 && '3' < chars[i] )
                    return;
            }
            index++;
        }

        String newText = buffer.toString();
        int length = newText.length();
        // The current text with the new characters overlaid, used only for the calendar checks
        // below.
        StringBuilder date =
            new StringBuilder( textField.getText() );
        
        date.replace( e.start, e.start + length, newText );
        boolean fullSel = false;
        int caretIndex = 0;
        // When the whole text is selected, the typed part is padded out to the full mask so the
        // replacement keeps its layout. caretIndex ends as the caret position after the typed
        // characters.
        if ( textField.getSelectionText().length() == 10 )
        {
            fullSel = true;
            int startPos = e.start;
            // With Ctrl held, the padding starts one position later.
            if ( ( e.stateMask & SWT.CTRL ) != 0 )
                startPos++;
    
            for ( int i = startPos; i < e.end; i++ )
            {
                if ( i < buffer.length() )
                {
                    if ( i == 2 || i == 5 )
                    {
                        if ( buffer.charAt( i ) == '-' )
                        {
                            caretIndex++;
                            continue;
                            
                        }
                        buffer.insert( i, '-' );
                    }
                    caretIndex++;                   
                }
                else
                {
                    if ( i == 2 || i == 5 )
                    {
                        buffer.append( '-' );
                    }
                    else
                        buffer.append( ' ' );
                }
            }
            newText = buffer.toString();
            length = newText.length();
            date.replace( e.start, e.start + length, newText );
        }
        
        // Start from February 1 of the year 2000; 2000 is a leap year,
        // so February allows 29 days unless a year is entered.
        calendar.set( Calendar.MONTH, Calendar.FEBRUARY );
        calendar.set( Calendar.DAY_OF_MONTH, 1 );
        calendar.set( Calendar.YEAR, 2000 );
        

        try
        {
        	// An all-nines entry skips every calendar check.
        	if(!is99Entered(textField.getText(), e.character, e.start)){
	            Matcher m = datePattern.matcher( date );
	            if ( m.find() )
	            {
	                String mm = m.group( 1 ).trim();
	                if ( mm.length() == 2 )
	                {
	                    // Calendar months are 0-based, the entered month is 1-based.
	                    int month = Integer.parseInt( mm ) - 1;
	                    int maxMonth = calendar.getActualMaximum( Calendar.MONTH );
	                    
	                    // Month "00" passes; otherwise 01 to 12 is required, since
	                    // getActualMaximum(MONTH) is 11, so "13" is rejected.
	                    if ( !mm.equals( "00" ) && ( month < 0 || month > maxMonth ) )
	                        return;
	                        
	        	        calendar.set( Calendar.MONTH, month );
	                }

	                String yyyy = m.group( 3 ).trim();
	                if ( yyyy.length() == 4 )
	                {
	                    int year = Integer.parseInt( yyyy.trim() );
	                    calendar.set( Calendar.YEAR, year );
	                }
	
	                // This has to come last as it is dependent on the month
	                // and year
	                String dd = m.group( 2 );
	                if ( dd.trim().length() > 0 )
	                {
	                    // maxDay depends on the month and year set above; with no year typed the
	                    // year stays 2000, so "02-29" is allowed.
	                    int maxDay = calendar.getActualMaximum( Calendar.DAY_OF_MONTH );
	                    if ( dd.charAt( 0 ) != ' ' )
	                    {
	                        int tensDigit = Integer.parseInt( String.valueOf( dd
	                            .charAt( 0 ) ) );
						// Example: "02-3 -2001" gives maxDay 28, so tens digit 3 exceeds 2 and the
						// edit is rejected before the units digit is typed.
						int maxTensDigit = maxDay / 10;
						if (tensDigit > maxTensDigit) {
							return;
						}
					}
					int day = Integer.parseInt(dd.trim());
					// Day "00" is accepted like month "00"; any other complete day must lie in 1
					// to maxDay, while a lone tens digit is not range-checked here.
					if (dd.equals("00")) {
						calendar.set(Calendar.DAY_OF_MONTH, day);
					} else {
						if (dd.charAt(1) != ' ') {
							if (1 > day || day > maxDay) {
								return;
							}
							calendar.set(Calendar.DAY_OF_MONTH, day);
						}
					}
				}
			}
        	}
        }
        catch ( Exception ex ){}
        // Reached when validation passes or throws, for example on a parse failure above; the new
        // text replaces the same span, and after a full-selection replace the caret moves to
        // caretIndex.
        textField.setSelection( e.start, e.start + length );
        textField.removeVerifyListener( this );
        try
        {
            textField.insert( newText );
            if ( fullSel )
            {
                textField.setSelection( caretIndex, caretIndex );
                textField.insert( "" );
            }
        }
        finally
        {
            textField.addVerifyListener( this );
        }
    	}
    

    /**
     * True when a '9' typed at pos continues the nines date from the field's current text: at 0
     * the field must be the empty mask, at 1 "9 -  -", at 2 or 3 "99-  -", at 4 "99-9 -", and at
     * later positions it must start with "99-99-"; a field already equal to NINE_DATE qualifies at
     * any position.
     */
    private boolean is99Entered(String textTyped, char textTypeAt, int pos ){
        if( textTypeAt == '9' && NINE_DATE.equals( textTyped )){
            return true;
        }else if(pos == 0 ){
            if(textTypeAt == '9' && DEFAULT_VALUE.equals(textTyped )){
                return true;
            }
         }else if(pos == 1 ){
            if(textTypeAt == '9' && ("9 -  -").equals(textTyped.trim())){
                return true;
            }
        }else if(pos == 2 || pos ==3){
            if(textTypeAt == '9' &&  ("99-  -").equals(textTyped.trim())){
                return true;
            }
        }else if(pos == 4){
            if(textTypeAt == '9' && ("99-9 -").equals(textTyped.trim())){
                return true;
            }
        }else if(textTypeAt == '9' && textTyped.trim().startsWith(NINE_DATE.substring(0, 6))){
            return true;
        }
        
        return false;
    }

    public Text getTextFieldNonAssessed() {
		return textFieldNonAssessed;
	}

	public void setTextFieldNonAssessed(Text textFieldNonAssessed) {
		this.textFieldNonAssessed = textFieldNonAssessed;
	}

	public Text getTextFieldVoluntarilySkipped() {
		return textFieldVoluntarilySkipped;
	}

	public void setTextFieldVoluntarilySkipped(Text textFieldVoluntarilySkipped) {
		this.textFieldVoluntarilySkipped = textFieldVoluntarilySkipped;
	}

	public DateFieldEditor getDateFieldEditor() {
		return dateFieldEditor;
	}

	public void setDateFieldEditor(DateFieldEditor dateFieldEditor) {
		this.dateFieldEditor = dateFieldEditor;
	}

	/**
	 * Called after ONGOING is written, so the next marker sequence starts empty.
	 */
	public void resetCheckField() {
		checkField = new StringBuilder();
		checkField.append("");
	}

	public boolean isDateOnly() {
		return dateOnly;
	}

	public void setDateOnly(boolean dateOnly) {
		this.dateOnly = dateOnly;
	}

	/**
	 * Reading false also clears textFieldNonAssessed, so that field must be set first.
	 */
	public boolean isOngoing() {
		if (!ongoing) {
			textFieldNonAssessed.setText( "" );
		}
		return ongoing;
	}

	public void setOngoing(boolean ongoing) {
		// Passing false clears textFieldNonAssessed as well; setTextFieldNonAssessed must be
		// called beforehand.
		if (!ongoing) {
			textFieldNonAssessed.setText( "" );
		}
		this.ongoing = ongoing;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}
}
