package org.jalrenor.mc.jdbc.repositories;

import lombok.Value;

/**
 * Id that the database assigned to an entity.
 */
@Value(staticConstructor = "of")
public class EntityId {
    String value;

    /**
     * Returns the bare value, so ids read cleanly in messages.
     */
    @Override
    public String toString() {
        return value;
    }
}
