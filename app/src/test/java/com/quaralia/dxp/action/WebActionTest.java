/*
 * Base of the page tests: starts the whole program on a random port and gives subclasses a REST
 * client bound to it, plus a JdbcTemplate on the same database for seeding and checking rows. call
 * packs alternating arguments into a JSON object, posts it to /rest/{bean}/{method} and parses the
 * answer. post and upload fail the test on any status but 200. msg reads the message the pages
 * return under callbackParams.
 */
package com.quaralia.dxp.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** The started program, called the way its pages call it: POST /rest/{bean}/{method} with a JSON body. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class WebActionTest
{
    @Autowired
    protected TestRestTemplate http;

    @Autowired
    protected JdbcTemplate jdbc;

    /** A short unique name, so that rows of other tests don't count. */
    protected static String tag(String prefix) {
        // Eight hex characters of a random UUID; tag("f") gives "f" plus 8 characters, 9 in all.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The body as key, value, key, value … */
    protected JSONObject call(String bean, String method, Object... body) {
        JSONObject in = new JSONObject();
        // Steps through pairs; a trailing odd argument is ignored because i + 1 must be in range.
        // Keys are cast to String, so a non-String key throws ClassCastException.
        for (int i = 0; i + 1 < body.length; i += 2) {
            in.put((String) body[i], body[i + 1]);
        }
        // The path is relative; TestRestTemplate resolves it against the random port and any
        // context path the subclass sets.
        return JSON.parseObject(post("/rest/" + bean + "/" + method, in.toJSONString()));
    }

    protected String post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> answer = http.postForEntity(path, new HttpEntity<>(json, headers), String.class);
        // The body is the failure message, so the server's error text shows when the status isn't
        // 200.
        assertEquals(200, answer.getStatusCodeValue(), answer.getBody());
        return answer.getBody();
    }

    /** A page's upload: a multipart form of one field and one file, posted to the upload model's getter. */
    protected void upload(String bean, String field, String value, String fileName, byte[] content) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add(field, value);
        // A bare ByteArrayResource has no filename; overriding getFilename makes the part go out
        // as a named file upload.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        assertEquals(200, http.postForEntity("/rest/" + bean + "/getFileUploadModel", new HttpEntity<>(form, headers),
                String.class).getStatusCodeValue());
    }

    protected static String msg(JSONObject answer) {
        // Throws NullPointerException when the answer has no callbackParams object, since
        // getJSONObject then returns null.
        return answer.getJSONObject("callbackParams").getString("msg");
    }
}
