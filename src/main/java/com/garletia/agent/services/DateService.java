package com.garletia.agent.services;

import java.util.Date;

/**
 * The date as the platform sees it: the local clock corrected by the last synchronised offset.
 */
public interface DateService {

  Date getDate();

  Date getDate(Date date);

  void sync(Date date);
}
