package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;

/**
 * Turns the broadphase pairs into contact constraints between shapes, and keeps the contacts
 * that are new in the current step.
 */
public class Narrowphase {

    /**
     * A constraint from the pool, to be filled and passed to addContactConstraint.
     */
    public ContactConstraint createContactConstraint() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Adds a contact to be solved in the current step.
     */
    public void addContactConstraint(ContactConstraint constraint) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Contacts between body pairs that did not touch in the previous step.
     */
    public TupleDictionary<ContactDetails> getNewContacts() {
        throw new UnsupportedOperationException("not written yet");
    }
}
