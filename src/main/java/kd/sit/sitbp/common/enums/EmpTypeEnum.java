/*
 * Employment types of an employment record, by the id of their base data: 1010 employee, 1020
 * insurance sales agent, 1030 securities broker; 1050 is the type that needs no employment date.
 */
package kd.sit.sitbp.common.enums;

public enum EmpTypeEnum {

    EMP_TYPE_1010(1010L),

    EMP_TYPE_1020(1020L),

    EMP_TYPE_1030(1030L),

    EMP_TYPE_1050(1050L);

    private final long id;

    EmpTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
