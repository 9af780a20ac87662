/*
 * Handles cancel, save and delete for a tech note, and each action ends by hiding the editor
 * through the noteEditorVisible binding. Cancel reverts the peer editing context. Save and delete
 * call the inherited handlers and also hide the full description when the ticket question is long.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class MobileNoteEditor extends TechNoteEditor {

    public MobileNoteEditor(WOContext context) {
        super(context);
    }


    /**
     * This method cancels changes made to a TechNote, if any.
     */
    @Override
    public WOComponent cancelTechNote() {
        aTechNoteToEditLocalInstance.setNeedsSave(false);
        peerEc.revert();
        setValueForBinding(Boolean.FALSE,"noteEditorVisible");
        return null;
    }


    public WOComponent saveNote() {
        saveTechNote();
        setValueForBinding(Boolean.FALSE,"noteEditorVisible");
        // The length counts HTML markup too, so 150 characters of text wrapped in tags can still
        // pass 200.
        if (aJobTicket().questionTextHtml().length() > 200) {
            setValueForBinding(Boolean.FALSE, "fullDescriptionVisible");
        }
        return null;
    }

    public WOComponent deleteNote() {
        deleteTechNote();
        setValueForBinding(Boolean.FALSE,"noteEditorVisible");
        if (aJobTicket().questionTextHtml().length() > 200) {
            setValueForBinding(Boolean.FALSE, "fullDescriptionVisible");
        }
        return null;
    }
}
