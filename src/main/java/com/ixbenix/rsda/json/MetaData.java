package com.ixbenix.rsda.json;

import java.io.Serializable;

/**
 * An entry of ErrDamageFeature's value list. No code reads its contents.
 */
public class MetaData implements Serializable {
}
