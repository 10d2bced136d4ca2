/*
 * Maps each audit status of a pre-onboarding bill to its stored code, the letters A to G plus LD
 * for a logical delete.
 */
package kd.hr.hom.common.constant;

public interface PreOnBrdAuditStatusConstants {

    String SAVE = "A";

    String SUBMIT = "B";

    String AUDITED = "C";

    String AUDITING = "D";

    String REJECTED = "E";

    String ABANDON = "F";

    String TO_RESUBMIT = "G";

    String LOGIC_DELETE = "LD";
}
