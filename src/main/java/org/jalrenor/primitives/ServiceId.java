/*
 * Immutable wrapper of a service id string, created with ServiceId.of.
 */
package org.jalrenor.primitives;

import lombok.Value;

@Value(staticConstructor = "of")
public class ServiceId {
    String value;
}
