package com.galtedex.coshipdialer.mms.view.recipent;

/**
 * Common contract for a recipient chip: the text it was built from, the entry and ids it resolves
 * to, and its selection state. Package-private, so only types in this package can extend it.
 */
interface BaseRecipientChip {

    /**
     * Gets the original text driving this chip.
     * @return The original text behind this chip. 
     */
	CharSequence getOriginalText();
    
    /**
     * Replaces the text later returned by getOriginalText, which hands it back as a CharSequence.
     */
    void setOriginalText(String originalText);

    /**
     * Gets the {@link RecipientEntry} associated with this chip,
     * @return Returns the RecipientEntry for this chip.
     */
	RecipientEntry getEntry();

    /**
     * Gets the text displayed by this chip.
     * @return The text displayed by this chip, can never be null.
     */
	CharSequence getDisplay();

    /**
     * Gets the text value (URI String for real recipients) that can be used to send messages to
     * this recipient.
     * @return The text value (URI String for real recipients) that can be used to send messages to
     *     this recipient.
     */
	CharSequence getValue();

    /**
     * Gets the id of the contact associated with this chip.
     * @return The id of the contact associated with this chip.
     */
	long getContactId();

    /**
     * Gets the id for the data associated with the recipient and this chip.
     * @return The id for the data associated with the recipient and this chip.
     */
	long getDataId();
    
    /**
     * Sets whether this chip is selected, generally this causes a color change to indicate
     * selection. 
     */
	void setSelected(boolean selected);
    
    /**
     * Gets whether this chip is selected.
     */
    boolean isSelected();
}
