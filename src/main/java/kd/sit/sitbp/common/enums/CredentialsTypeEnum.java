/*
 * Credential types of a person, by the id of their base data: IDENTITY_1010 is the resident
 * identity card.
 */
package kd.sit.sitbp.common.enums;

public enum CredentialsTypeEnum {

    IDENTITY_1010(1010L);

    private final long id;

    CredentialsTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * True when the given credential type id is this one.
     */
    public boolean match(Long credentialsTypeId) {
        return credentialsTypeId != null && credentialsTypeId == id;
    }
}
