package com.easemob.easeui;

import java.io.Serializable;

/**
 * The candidate's chat info, as IMCache keeps it.
 */
public class IMCandidateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
