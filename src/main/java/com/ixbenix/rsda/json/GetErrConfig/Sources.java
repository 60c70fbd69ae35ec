package com.ixbenix.rsda.json.GetErrConfig;

import java.io.Serializable;

/**
 * An entry of the config's sources list. No code reads its contents.
 */
public class Sources implements Serializable {
}
