/*
 * Keeps listeners in lists grouped by listener interface, keyed by that interface's simple class
 * name. add creates a group's list on first use and skips a listener that is already present by
 * equals. remove reports whether the listener was in the group. get hands back the group's list
 * cast to the requested type, or null. The nested interfaces define the callbacks that the groups
 * hold.
 */
package com.pelmerio.bricks3dengine.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;

import java.util.ArrayList;

public class EventListeners {

    private final ArrayAssoc<ArrayList<EventListener>> data = new ArrayAssoc<>();

    public interface EventListener {

    }

    public interface OnContactListener extends EventListener {

        void onBeginContact(ContactDetails contactDetails);

        void onEndContact(ContactDetails contactDetails);

        void onPostSolve(ContactDetails contactDetails, ContactConstraint constraint, float impulse);

    }

    public interface OnUpdateVisualObjectListener extends EventListener {

        void onUpdateVisualObject(float deltaTime);

    }

    public interface OnPostStepListener extends EventListener {

        void onPostStep(float deltaTime);

    }

    public interface OnDestroyListener extends EventListener {

        void onDestroy();

    }

    public boolean has(@NonNull Class classType) {
        // Keys are simple names, so two interfaces with the same simple name in different packages
        // share one list. A group stays present even after its last listener is removed, because
        // remove never deletes the key.
        return data.containsKey(classType.getSimpleName());
    }

    public void add(@NonNull Class classType, @NonNull EventListener eventListener) {
        String key = classType.getSimpleName();
        ArrayList<EventListener> listeners = data.get(key);
        if (listeners == null) {
            data.put(key, listeners = new ArrayList<>());
        }
        if (!listeners.contains(eventListener)) {
            listeners.add(eventListener);
        }
    }

    public boolean remove(@NonNull Class classType, @NonNull EventListener eventListener) {
        String key = classType.getSimpleName();
        ArrayList<EventListener> listeners = data.get(key);
        // Returns false both when the group does not exist and when the listener was not in it.
        return listeners != null && listeners.remove(eventListener);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> ArrayList<T> get(@NonNull Class<T> classType) {
        String key = classType.getSimpleName();
        // Returns the live internal list, unchecked: caller changes alter the registry, and a type
        // mismatch only shows up when an element is used.
        return (ArrayList<T>) data.get(key);
    }
}
