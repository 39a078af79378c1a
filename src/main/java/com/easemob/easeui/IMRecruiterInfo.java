package com.easemob.easeui;

import java.io.Serializable;

/**
 * The recruiter's chat info, as IMCache keeps it.
 */
public class IMRecruiterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
