/*
 * Wraps a single ExtensionRsda in a field named rsda, giving that object its own nesting level.
 */
package com.ixbenix.rsda.json;

import java.io.Serializable;

public class Extensions implements Serializable {
    private ExtensionRsda rsda;

    public ExtensionRsda getRsda() {
        return rsda;
    }

    public void setRsda(ExtensionRsda rsda) {
        this.rsda = rsda;
    }
}
