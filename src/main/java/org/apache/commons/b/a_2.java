package org.apache.commons.b;

import java.util.Collection;

/**
 * Adds no members beyond the raw Collection contract.
 */
public interface a_2 extends Collection {
}
