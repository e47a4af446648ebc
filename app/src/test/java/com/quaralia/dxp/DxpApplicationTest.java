/*
 * Starts the whole application on a random port and checks that it reaches the expected database
 * and that its web server answers.
 */
package com.quaralia.dxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DxpApplicationTest
{
    @Autowired
    private TestRestTemplate http;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void startsOnMariaDbAndAnswersOnItsPort() {
        // The connection must point at the database named dxp.
        assertEquals("dxp", jdbc.queryForObject("select database()", String.class));
        ResponseEntity<String> answer = http.getForEntity("/", String.class);
        // Any HTTP status passes; the test only checks that something answered at the root path.
        assertTrue(answer.getStatusCodeValue() > 0);
    }
}
