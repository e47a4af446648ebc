// Stand-in for the Kettle step's system data types: each type's code and the description the designer shows.
package org.pentaho.di.trans.steps.systemdata;

public enum SystemDataTypes {
    TYPE_SYSTEM_INFO_NONE("", ""),
    TYPE_SYSTEM_INFO_SYSTEM_DATE("system date (variable)", "系统日期（可变）"),
    TYPE_SYSTEM_INFO_SYSTEM_DATE_FIXED("system date (fixed)", "系统日期（固定）"),
    TYPE_SYSTEM_INFO_START_DATE_RANGE("start date range", "开始日期范围（转换）"),
    TYPE_SYSTEM_INFO_END_DATE_RANGE("end date range", "结束日期范围（转换）"),
    TYPE_SYSTEM_INFO_JOB_START_DATE_RANGE("job start date range", "开始日期范围（作业）"),
    TYPE_SYSTEM_INFO_JOB_END_DATE_RANGE("job end date range", "结束日期范围（作业）"),
    TYPE_SYSTEM_INFO_YESTERDAY_START("yesterday start", "昨天00:00:00"),
    TYPE_SYSTEM_INFO_YESTERDAY_END("yesterday end", "昨天23:59:59"),
    TYPE_SYSTEM_INFO_TODAY_START("today start", "今天00:00:00"),
    TYPE_SYSTEM_INFO_TODAY_END("today end", "今天23:59:59"),
    TYPE_SYSTEM_INFO_TOMORROW_START("tomorrow start", "明天00:00:00"),
    TYPE_SYSTEM_INFO_TOMORROW_END("tomorrow end", "明天23:59:59"),
    TYPE_SYSTEM_INFO_LAST_MONTH_START("last month start", "上月第一天的00:00:00"),
    TYPE_SYSTEM_INFO_LAST_MONTH_END("last month end", "上月最后一天的23:59:59"),
    TYPE_SYSTEM_INFO_THIS_MONTH_START("this month start", "本月第一天的00:00:00"),
    TYPE_SYSTEM_INFO_THIS_MONTH_END("this month end", "本月最后一天的23:59:59"),
    TYPE_SYSTEM_INFO_NEXT_MONTH_START("next month start", "下个月第一天的00:00:00"),
    TYPE_SYSTEM_INFO_NEXT_MONTH_END("next month end", "下个月最后一天的23:59:59"),
    TYPE_SYSTEM_INFO_COPY_OF_STEP("copy of step", "步骤复制"),
    TYPE_SYSTEM_INFO_TRANSFORMATION_NAME("transformation name", "转换名称"),
    TYPE_SYSTEM_INFO_TRANSFORMATION_FILE_NAME("transformation file name", "转换的文件名"),
    TYPE_SYSTEM_INFO_USER_MODIFIED("User modified", "最后修改转换的用户"),
    TYPE_SYSTEM_INFO_DATE_MODIFIED("Date modified", "转换的最后修改日期"),
    TYPE_SYSTEM_INFO_BATCH_ID("batch ID", "转换编号"),
    TYPE_SYSTEM_INFO_JOB_BATCH_ID("job batch ID", "父作业ID"),
    TYPE_SYSTEM_INFO_HOSTNAME("Hostname", "主机名（网络设置）"),
    TYPE_SYSTEM_INFO_HOSTNAME_REAL("Hostname real", "主机名"),
    TYPE_SYSTEM_INFO_IP_ADDRESS("IP address", "IP地址"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_1("command line argument 1", "命令行参数1"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_2("command line argument 2", "命令行参数2"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_3("command line argument 3", "命令行参数3"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_4("command line argument 4", "命令行参数4"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_5("command line argument 5", "命令行参数5"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_6("command line argument 6", "命令行参数6"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_7("command line argument 7", "命令行参数7"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_8("command line argument 8", "命令行参数8"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_9("command line argument 9", "命令行参数9"),
    TYPE_SYSTEM_INFO_COMMAND_LINE_ARGUMENT_10("command line argument 10", "命令行参数10"),
    TYPE_SYSTEM_INFO_KETTLE_VERSION("kettle version", "水壶版本"),
    TYPE_SYSTEM_INFO_KETTLE_BUILD_VERSION("kettle build version", "Kettle编译版本"),
    TYPE_SYSTEM_INFO_KETTLE_BUILD_DATE("kettle build date", "电水壶编译日期"),
    TYPE_SYSTEM_INFO_CURRENT_PID("Current PID", "当前进程标识符（PID）"),
    TYPE_SYSTEM_INFO_JVM_MAX_MEMORY("jvm max memory", "JVM最大内存"),
    TYPE_SYSTEM_INFO_JVM_TOTAL_MEMORY("jvm total memory", "JVM总内存"),
    TYPE_SYSTEM_INFO_JVM_FREE_MEMORY("jvm free memory", "JVM可用内存"),
    TYPE_SYSTEM_INFO_JVM_AVAILABLE_MEMORY("jvm available memory", "JVM可用内存"),
    TYPE_SYSTEM_INFO_AVAILABLE_PROCESSORS("available processors", "可用处理器"),
    TYPE_SYSTEM_INFO_JVM_CPU_TIME("jvm cpu time", "JVMCPU时间（毫秒）"),
    TYPE_SYSTEM_INFO_TOTAL_PHYSICAL_MEMORY_SIZE("total physical memory size", "物理内存总大小（字节）"),
    TYPE_SYSTEM_INFO_TOTAL_SWAP_SPACE_SIZE("total swap space size", "交换空间总大小（字节）"),
    TYPE_SYSTEM_INFO_COMMITTED_VIRTUAL_MEMORY_SIZE("committed virtual memory size", "承诺的虚拟大小（字节）"),
    TYPE_SYSTEM_INFO_FREE_PHYSICAL_MEMORY_SIZE("free physical memory size", "可用物理内存大小（字节）"),
    TYPE_SYSTEM_INFO_FREE_SWAP_SPACE_SIZE("free swap space size", "可用交换空间大小（字节）"),
    TYPE_SYSTEM_INFO_LAST_WEEK_START("last week start", "上周第一天00:00:00"),
    TYPE_SYSTEM_INFO_LAST_WEEK_END("last week end", "上周最后一天23:59:59"),
    TYPE_SYSTEM_INFO_LAST_WEEK_OPEN_END("last week open end", "上周的最后一个工作日23:59:59"),
    TYPE_SYSTEM_INFO_LAST_WEEK_START_US("last week start us", "上周第一天00:00:00（美国）"),
    TYPE_SYSTEM_INFO_LAST_WEEK_END_US("last week end us", "上周最后一天23:59:59（美国）"),
    TYPE_SYSTEM_INFO_THIS_WEEK_START("this week start", "本周第一天00:00:00"),
    TYPE_SYSTEM_INFO_THIS_WEEK_END("this week end", "本周最后一天23:59:59"),
    TYPE_SYSTEM_INFO_THIS_WEEK_OPEN_END("this week open end", "本周最后一个工作日23:59:59"),
    TYPE_SYSTEM_INFO_THIS_WEEK_START_US("this week start us", "本周第一天00:00:00（美国）"),
    TYPE_SYSTEM_INFO_THIS_WEEK_END_US("this week end us", "本周最后一天23:59:59（美国）"),
    TYPE_SYSTEM_INFO_NEXT_WEEK_START("next week start", "下周第一天00:00:00"),
    TYPE_SYSTEM_INFO_NEXT_WEEK_END("next week end", "下周最后一天23:59:59"),
    TYPE_SYSTEM_INFO_NEXT_WEEK_OPEN_END("next week open end", "下周的最后一个工作日23:59:59"),
    TYPE_SYSTEM_INFO_NEXT_WEEK_START_US("next week start us", "下周第一天00:00:00（美国）"),
    TYPE_SYSTEM_INFO_NEXT_WEEK_END_US("next week end us", "下周最后一天23:59:59（美国）"),
    TYPE_SYSTEM_INFO_PREV_QUARTER_START("prev quarter start", "上一季度的第一天00:00:00"),
    TYPE_SYSTEM_INFO_PREV_QUARTER_END("prev quarter end", "上一季度的最后一天23:59:59"),
    TYPE_SYSTEM_INFO_THIS_QUARTER_START("this quarter start", "本季度的第一天00:00:00"),
    TYPE_SYSTEM_INFO_THIS_QUARTER_END("this quarter end", "本季度最后一天23:59:59"),
    TYPE_SYSTEM_INFO_NEXT_QUARTER_START("next quarter start", "下个季度的第一天00:00:00"),
    TYPE_SYSTEM_INFO_NEXT_QUARTER_END("next quarter end", "下个季度的最后一天23:59:59"),
    TYPE_SYSTEM_INFO_PREV_YEAR_START("prev year start", "去年第一天00:00:00"),
    TYPE_SYSTEM_INFO_PREV_YEAR_END("prev year end", "去年最后一天23:59:59"),
    TYPE_SYSTEM_INFO_THIS_YEAR_START("this year start", "今年第一天00:00:00"),
    TYPE_SYSTEM_INFO_THIS_YEAR_END("this year end", "今年的最后一天23:59:59"),
    TYPE_SYSTEM_INFO_NEXT_YEAR_START("next year start", "明年第一天00:00:00"),
    TYPE_SYSTEM_INFO_NEXT_YEAR_END("next year end", "明年的最后一天23:59:59"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_RESULT("previous result result", "前一个作业结果"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_EXIST_STATUS("previous result exist status", "前一个作业退出状态"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_ENTRY_NR("previous result entry nr", "前一个作业nr"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_ERRORS("previous result nr errors", "前一个作业若干个错误"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_LINES_INPUT("previous result nr lines input", "输入前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_LINES_OUTPUT("previous result nr lines output", "输出前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_LINES_READ("previous result nr lines read", "读取前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_LINES_UPDATED("previous result nr lines updated", "更新前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_LINES_WRITTEN("previous result nr lines written", "写入前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_LINES_DELETED("previous result nr lines deleted", "删除前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_LINES_REJECTED("previous result nr lines rejected", "拒绝前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_ROWS("previous result nr rows", "前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_IS_STOPPED("previous result is stopped", "停止前一个作业若干行"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_FILES("previous result nr files", "前一个作业若干个文件"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_NR_FILES_RETRIEVED("previous result nr files retrieved", "检索前一个作业若干个文件"),
    TYPE_SYSTEM_INFO_PREVIOUS_RESULT_LOG_TEXT("previous result log text", "前一个作业日志文件");

    private final String code;
    private final String description;

    SystemDataTypes(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Returns a fixed string set in this stub, whereas Kettle reads each type's description from
     * its localized message bundle, so the text here never changes with the locale.
     */
    public String getDescription() {
        return description;
    }

    public static SystemDataTypes getTypeFromString(String code) {
        for (SystemDataTypes type : values()) {
            if (type.code.equalsIgnoreCase(code) || type.name().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return TYPE_SYSTEM_INFO_NONE;
    }
}
