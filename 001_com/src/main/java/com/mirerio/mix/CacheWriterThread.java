package com.mirerio.mix;

final class CacheWriterThread extends Thread
{
  private final String target;
  
  CacheWriterThread(AdPreloader adPreloader, String fileName)
  {
    this.target = fileName;
  }
  
  @Override
  public final void run()
  {
    AdEnvironment.requestWithoutResponse(this.target);
  }
}
