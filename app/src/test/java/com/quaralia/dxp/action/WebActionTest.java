package com.quaralia.dxp.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/** The started program, called the way its pages call it: POST /rest/{bean}/{method} with a JSON body. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class WebActionTest
{
    @Autowired
    protected TestRestTemplate http;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    private ApplicationContext context;

    /** Skips a job while an API it runs through is still on the exclude list (drop once the list is empty). */
    protected void requires(Class<?>... apis) {
        for (Class<?> api : apis) {
            assumeTrue(context.getBeanNamesForType(api).length > 0, api.getSimpleName() + " is still out of the build");
        }
    }

    /** A short unique name, so that rows of other tests don't count. */
    protected static String tag(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The body as key, value, key, value … */
    protected JSONObject call(String bean, String method, Object... body) {
        JSONObject in = new JSONObject();
        for (int i = 0; i + 1 < body.length; i += 2) {
            in.put((String) body[i], body[i + 1]);
        }
        return JSON.parseObject(post("/rest/" + bean + "/" + method, in.toJSONString()));
    }

    protected String post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> answer = http.postForEntity(path, new HttpEntity<>(json, headers), String.class);
        assertEquals(200, answer.getStatusCodeValue(), answer.getBody());
        return answer.getBody();
    }

    protected static String msg(JSONObject answer) {
        return answer.getJSONObject("callbackParams").getString("msg");
    }
}
