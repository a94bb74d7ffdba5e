/*
 * Holds one profile's monitoring options with their defaults, read through getters and changed
 * through setters; ServerSocketCreator stores these objects per profile. The two display flags are
 * kept as "1" or "0" strings, not booleans.
 */
package unnamed;

public class Settings
{
	private int URL_Segments = 2;
	private String Filtered_URL_Patterns = "";
	private int Stalled_URL_Threshold   = 60000;
	private int Slow_URL_Threshold = 3000;
	private int Max_Error_URLs_Per_Test_Period = 10;
	private int Max_Slow_URLs_Per_Test_Period = 10;
	private int Max_Healthy_URLs_Per_Test_Period = 10;
	private int Healthy_URL_Trace = 0;

	private int method_exec_cutoff = 10;
	private int sql_exec_cutoff = 0;
	private int max_grouped_url_per_measure = 50;
	private int max_sql_query_per_transaction = 100;
	private int max_stalled_url_per_test_period = 10;
	/**
	 * Set only through setShowCookies and setShowHeader, which store "1" or "0".
	 */
	private String show_cookies = "0";
	private String show_header = "0";


	/**
	 * Each field starts at its declared default, so a new object is usable without calling any
	 * setter.
	 */
	public Settings()
	{

	}

	public int getUrlSegments()
	{
		return URL_Segments;
	}

	public String getFilteredUrlPatterns()
	{
		return Filtered_URL_Patterns;
	}

	public int getStalledUrlThreshold()
	{
		return Stalled_URL_Threshold;
	}

	public int getSlowUrlThreshold()
	{
		return Slow_URL_Threshold;
	}

	public int getMaxErrorUrlsPerTestPeriod()
	{
		return Max_Error_URLs_Per_Test_Period;
	}

	public int getMaxSlowUrlsPerTestPeriod()
	{
		return Max_Slow_URLs_Per_Test_Period;
	}

	public int getMaxHealthyUrlsPerTestPeriod()
	{
		return Max_Healthy_URLs_Per_Test_Period;
	}

	public int getHealthyUrlTrace()
	{
		return Healthy_URL_Trace;
	}

	public int getMethodExecCutOff()
	{
		return method_exec_cutoff;
	}
	public int getSqlExecCutOff()
	{
		return sql_exec_cutoff;
	}

	public int getMaxGroupedUrlPerMeasure()
	{
		return max_grouped_url_per_measure;
	}
	public int getMaxSqlQueryPerTransaction()
	{
		return max_sql_query_per_transaction;
	}
	public int getMaxSatalledUrlPerTestPeriod()
	{
		return max_stalled_url_per_test_period;
	}

	public String getShowCookies()
	{
		return show_cookies;
	}

	public String getShowHeader()
	{
		return show_header;
	}

	public void setUrlSegments(int url_segments)
	{
		this.URL_Segments = url_segments;
	}

	public void setFilteredUrlPatterns(String filtered_url_patterns)
	{
		this.Filtered_URL_Patterns = filtered_url_patterns;
	}

	public void setStalledUrlThreshold(int stalled_url_threshold)
	{
		this.Stalled_URL_Threshold = stalled_url_threshold;
	}

	public void setSlowUrlThreshold(int slow_url_threshold)
	{
		this.Slow_URL_Threshold = slow_url_threshold;
	}

	public void setMaxErrorUrlPerTestPeriod(int max_err_url_test_period)
	{
		this.Max_Error_URLs_Per_Test_Period = max_err_url_test_period;
	}

	public void setMaxSlowUrlPerTestPeriod(int max_slow_url_test_period)
	{
		this.Max_Slow_URLs_Per_Test_Period = max_slow_url_test_period;
	}

	public void setMaxHealthyUrlPerTestPeriod(int max_healthy_url_test_period)
	{
		this.Max_Healthy_URLs_Per_Test_Period = max_healthy_url_test_period;
	}

	public void setHealthyUrlTrace(int healthy_url_trace)
	{
		this.Healthy_URL_Trace = healthy_url_trace;
	}
	public void setMaxSatalledUrlPerTestPeriod(int stalled_url_per_test_period)
	{
		this.max_stalled_url_per_test_period = stalled_url_per_test_period;
	}

	public void setMethodExecCutOff(int method_exec_cutoff)
	{
		this.method_exec_cutoff = method_exec_cutoff;
	}
	public void setSqlExecCutOff(int sql_exec_cutoff)
	{
		this.sql_exec_cutoff = sql_exec_cutoff;
	}

	public void setMaxGroupedUrlPerMeasure(int grouped_url_per_measure)
	{
		this.max_grouped_url_per_measure = grouped_url_per_measure;
	}
	public void setMaxSqlQueryPerTransaction(int sql_query_per_transaction)
	{
		this.max_sql_query_per_transaction = sql_query_per_transaction;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so "TRUE" stores "1" while "1",
	 * "yes" or null store "0".
	 */
	public void setShowCookies(String show_cook)
	{
		if(Boolean.parseBoolean(show_cook))
			show_cookies ="1";
		else
			show_cookies = "0";
	}

	/**
	 * Same mapping as setShowCookies: only "true", ignoring case, stores "1".
	 */
	public void setShowHeader(String show_hdr)
	{
		if(Boolean.parseBoolean(show_hdr))
			show_header ="1";
		else
			show_header = "0";
	}
}
