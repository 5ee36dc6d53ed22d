package com.mirerio.mix;

final class ReportThread extends Thread
{
  private final String url;
  
  ReportThread(AdPreloader adPreloader, String url)
  {
    this.url = url;
  }
  
  @Override
  public final void run()
  {
    AdEnvironment.requestWithoutResponse(this.url);
  }
}
