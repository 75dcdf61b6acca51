/*
 * Checks that getCharacteristic maps each sub-characteristic name to the lower-case name of its
 * characteristic. It also checks that a lower-case sub-characteristic name yields null, so the
 * lookup is case-sensitive.
 */
package com.telroria.sonar.plugin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SqaleToBuildInRuleTypeMapperTest {

    /**
     * nullValues turns the cell text null into a Java null, so the last row expects a null result.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "null", value = {
            "MODULARITY | reusability",
            "OS_RELATED_PORTABILITY | portability",
            "READABILITY | maintainability",
            "API_ABUSE | security",
            "NETWORK_USE | efficiency",
            "DATA_CHANGEABILITY | changeability",
            "UNIT_TESTS | reliability",
            "UNIT_TESTABILITY | testability",
            "modularity | null" })
    void mapsSubCharacteristicToCharacteristic(String subCharacteristic, String characteristic) {
        assertEquals(characteristic, SqaleToBuildInRuleTypeMapper.getCharacteristic(subCharacteristic));
    }
}
