// Stand-in for the vendor framework's end-of-request clean-up: each HTTP call (a web action, a REST call) is one unit of work whose DAO connections are closed at its end.
package com.quaralia.core.dao;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class RequestUnits extends OncePerRequestFilter
{
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        boolean unit = CommonDao.beginUnit();
        try {
            chain.doFilter(request, response);
        }
        finally {
            if (unit) {
                CommonDao.endUnit();
            }
        }
    }
}
