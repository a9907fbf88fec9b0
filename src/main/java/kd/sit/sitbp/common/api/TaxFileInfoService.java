/*
 * Describes how an entity of the tax application holds its tax file: propMappings() maps "id" to
 * the property of the entity that carries the tax file's id.
 */
package kd.sit.sitbp.common.api;

import java.util.Map;

public interface TaxFileInfoService {

    Map<String, String> propMappings();
}
