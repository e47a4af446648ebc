/*
 * Static registries shared across the process, each keyed by a string such as a transformation
 * GUID. ConcurrentHashMap lets request threads read and write these maps without extra locking,
 * and entries stay until some code removes them.
 */
package com.quaralia.dxp.util;

import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.trans.TransMeta;

public class DxpDevelopmentCache
{
    public static final PluginRegistry plugin = PluginRegistry.getInstance();

    /**
     * DxpDataDevelopUtils reads this map by transGuid, so a transformation must be stored here
     * before its fields can be queried.
     */
    public static final ConcurrentHashMap<String, TransMeta> transList = new ConcurrentHashMap<String, TransMeta>();

    public static final ConcurrentHashMap<String, JobMeta> jobList = new ConcurrentHashMap<String, JobMeta>();

    public static final ConcurrentHashMap<String, Process> processList = new ConcurrentHashMap<String, Process>();

    public static final ConcurrentHashMap<String, ModelTransMeta> hiveJobList = new ConcurrentHashMap<String, ModelTransMeta>();

}
