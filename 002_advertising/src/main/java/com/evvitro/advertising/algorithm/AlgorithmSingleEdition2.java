/*
 * Picks one advertising banner for a subscriber and service, and returns its text bytes or null.
 * getLikelyBanner lets only one call at a time work on a given subscriber key, using a static map.
 * It then runs the operator, service, subscriber and banner checks in that order and returns null
 * at the first one that fails. The remaining banners are sorted with BannerSort, and the first
 * banner that passes every check is chosen. Its counters are then incremented and the request is
 * recorded through dataAPI before its text is rendered in the requested charset.
 */
package com.evvitro.advertising.algorithm;

import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.util.Times;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Выбираем рекламное сообщение для показа.
 * Алгоритм берет все banner'ы pro service,
 * сортирует их по Q = клики/(мах_клики+1), и берет первый подходящий
 * (с самым маленьким Q).
 *
 * ПРИОРИТЕТ БАННЕРОВ НЕ СОБЛЮДАЕТСЯ !
 */
public class AlgorithmSingleEdition2 extends Algorithm {
    
    /**
     * Every request looks up the operator by this fixed key.
     */
    private final String PREFIX = "75555";
    /**
     * Shared by every instance as a set of subscriber keys currently being served; only the keys
     * matter, since the value put is always null, and every access locks on the map itself.
     */
    private static Map     abonents           = new HashMap(50);
    
    /**
     * The only public method of algo.
     */
    public byte[] getLikelyBanner(byte[] abonentMsisdn, int abonentLength, byte[] svc,
                                  int transportType, int maxBannerLength, int charSet, TransactionInfo ti) {
        // Stays null unless a banner is chosen, so a null return covers every rejection path as
        // well as a busy subscriber.
        byte[] adText = null;
        
        String operator;
        Service service = null;
        Banner bnnr = null;
        Abonent abonent = null;
        ArrayList bannerList = null;
        
        operator = PREFIX;
        String taskKey = null;
        try {
            taskKey = new String(abonentMsisdn, "ASCII");
        } catch (UnsupportedEncodingException e) {
        }
        int tmpSize;
        
        // один и тот же абонент не обрабатывается параллельно
        int addAbonent = 0;
        // The lookup and the insert share one lock, so two threads with the same key cannot both
        // pass.
        synchronized (abonents) {
            if (abonents.containsKey(taskKey)) {
                addAbonent = 1;
            } else {
                abonents.put(taskKey, null);
            }
        }
        // This return happens before the try block, so the finally below does not remove the key
        // that the other, still-running call owns.
        if (addAbonent == 1) {
            return null;
        }
        
        ClickCounter clkCounterOp    = null;
        ClickCounter clkCounterSvc   = null;
        ClickCounter clkCounterBnnr  = null;
        Operator     operatorObj     = null;
        // The finally block removes the key on every exit from here, including all the early null
        // returns.
        try {
            long currentTime      = Times.current_time();
            long currentTimestamp = Times.current_timestamp();
            
            operatorObj = dataAPI.getOperator(
                operator);
            if (operatorObj == null) {
                return null;
            }
            Restriction restr = operatorObj.getRestriction();
            // Operator time window: if checkTime rejects the current time, no banner is served.
            if (restr.isPeriodRestriction()) {
                if (this.checkTime(restr,
                    currentTime)) {
                    restr = null;
                } else {
                    restr = null;
                    return null;
                }
            }
            String stroka = null;
            try {
                // If decoding fails, the error is logged and a null name is passed on to
                // getService.
                stroka = new String(svc, "ASCII");
            } catch (UnsupportedEncodingException err) {
               logger.error(err);
            }
            service = dataAPI.getService(
                stroka, currentTime);
            // Сервиса не существует или state плохой - стоп
            if (service == null) {
                return null;
            }
            // Only a service whose state equals 1 can serve banners.
            if (service.getState() != 1) {
                return null;
            }
            restr = service.getRestriction();
            if (restr.isPeriodRestriction()) {
                if (this.checkTime(restr,
                    currentTime)) {
                    restr = null;
                } else {
                    restr = null;
                    return null;
                }
            }
            
            abonent = dataAPI.getAbonent(taskKey, service,
                operatorObj);
            // проверяем существование клиента
            if (abonent == null) {
                return null;
            }
            
            // проверка на ограничение состояния абонента (клики)
            restr = operatorObj.getRestriction();
            // The counter captured here is incremented later only when a banner is chosen. It
            // stays null when the operator has no counters restriction.
            if (restr.isCountersRestriction()) {
                clkCounterOp = abonent.getOperatorClickCounter();
                if (this.checkClickCounter(clkCounterOp,
                    restr, currentTimestamp)) {
                    restr = null;
                } else {
                    restr = null;
                    return null;
                }
            } else {
                restr = null;
            }
            // проверка на ограничение состояния сервиса (клики)
            restr = service.getRestriction();
            if (restr.isCountersRestriction()) {
                clkCounterSvc = abonent.getServiceClickCounter();
                if (this.checkClickCounter(clkCounterSvc,
                    restr, currentTimestamp)) {
                    // берем список баннеров pro current service, с учетом кликов
                    bannerList = (ArrayList) dataAPI.getBannersWithClicks(service.getName(),
                        abonent);
                    // Banners are fetched only after the service click limit passes, or directly
                    // when the service has no counters restriction.
                    restr = null;
                    stroka = null;
                } else {
                    // лимит кликов сервиса исчерпан - нечего больше делать
                    bannerList = null;
                    restr = null;
                    stroka = null;
                    return null;
                }
            } else {
                // берем список баннеров pro current service, с учетом кликов
                bannerList = (ArrayList) dataAPI.getBannersWithClicks(service.getName(),
                    abonent);
                restr = null;
                // With no service counters restriction, null is what later goes to
                // increaseClickCounter for the service level.
                clkCounterSvc = null;
            }
            
            if (bannerList != null) {
                // The size is taken before sorting, which is fine because the sort reorders the
                // list but keeps its size.
                tmpSize = bannerList.size();
                // сортируем список, как нам надо - по Q = клики/(мах_клики+1)
                Collections.sort(bannerList, bannerSort);
                for (int forI = 0; forI < tmpSize; forI++) {
                    Banner tmpBanner = null;
                    tmpBanner = (Banner) bannerList.get(forI);
                    // Banners whose state is not 1 are skipped without any checks.
                    if (tmpBanner.getState() == 1) {
                        restr = tmpBanner.getRestriction();
                        // проверка баннера pro time
                        if (restr.isPeriodRestriction()) {
                            if (!this.checkTime(restr,
                                currentTime)) {
                                restr = null;
                                continue;
                            }
                        }
                        
                        // проверяем баннер pro длину
                        if (this.chekMaxLen(tmpBanner, charSet, maxBannerLength)) {
                            // The banner click counter is kept only if the banner's text fits
                            // maxBannerLength in the given charset.
                            clkCounterBnnr = tmpBanner.getClick();
                        } else {
                            restr = null;
                            clkCounterBnnr = null;
                            continue;
                        }
                        // проверка на ограничение состояния (клики)
                        if (restr.isCountersRestriction()) {
                            // A banner that fails its click limit is dropped and the next,
                            // less-used one is tried.
                            if (this.checkClickCounter(clkCounterBnnr,
                                restr, currentTimestamp)) {
                                // в резулт= bnnr, и выходим из цикла
                                restr = null;
                                bnnr = tmpBanner;
                                tmpBanner = null;
                                break;
                            } else {
                                restr = null;
                                clkCounterBnnr = null;
                                continue;
                            }
                        }
                        // если баннер прошел все проверки и не был
                        // предоставлен в резулт-ат=bnnr выше,
                        // то его таки придется отдать, ибо дальше искать=глупо
                        // ибо Q в резулт-те который возмем точно маленько
                        bnnr = tmpBanner;
                        // This banner has no counters restriction, so its click counter is cleared
                        // and none is passed to increaseClickCounter.
                        restr = null;
                        clkCounterBnnr = null;
                        tmpBanner = null;
                        break;
                    }
                    tmpBanner = null;
                }
                stroka = null;
                // проверяем существование найденного bnnr'а
                if (bnnr != null) {
                    // принимаем решение о показе и формируем текст response'a
                    dataAPI.increaseClickCounter(clkCounterBnnr);
                    // Each of the three counters is non-null only when its level has a counters
                    // restriction.
                    dataAPI.increaseClickCounter(clkCounterSvc);
                    dataAPI.increaseClickCounter(clkCounterOp);
                    // все клики оформлены
                    dataAPI.incrementObjectCounter(bnnr, currentTimestamp);
                    // Object counters for the banner, operator and service are always bumped with
                    // the same timestamp.
                    dataAPI.incrementObjectCounter(operatorObj, currentTimestamp);
                    dataAPI.incrementObjectCounter(service, currentTimestamp);
                    // addQuery and addToLog receive identical arguments, so the query record and
                    // the log entry describe the same showing.
                    dataAPI.addQuery(taskKey, service, bnnr,
                        maxBannerLength, charSet, 10000000L, operatorObj, currentTime, transportType);
                    dataAPI.addToLog(taskKey, service, bnnr,
                        maxBannerLength, charSet, 10000000L, operatorObj, currentTime, transportType);
                    // The chosen banner's text is rendered in the caller's charset, and the banner
                    // is also handed back through ti.
                    adText = bnnr.getText(charSet);
                    ti.ban = bnnr;
                }
            }
        } finally {
            // The key is released here even if a dataAPI call throws.
            synchronized (abonents) {
                abonents.remove(taskKey);
            }
        }
        return adText;
    }
    
    /**
     * сортировщик banner'ов
     */
    private BannerSort bannerSort = new BannerSort();
    /**
     * Orders banners by Q = current count divided by (max count + 1), ascending. For example, 3 of
     * 9 gives 0.3, which sorts before 1 of 1 at 0.5.
     */
    class BannerSort implements Comparator {
        public int compare(Object arg0, Object arg1) {
            Banner a0 = (Banner) arg0;
            Banner a1 = (Banner) arg1;
            Restriction restr0 = a0.getRestriction();
            Restriction restr1 = a1.getRestriction();
            
            float Q0;
            float Q1;
            
            // The +1 keeps a max of 0 from dividing by zero; a banner at 0 of 0 gets Q = 0 and
            // sorts first.
            float r0 = restr0.getMaxCount() + 1;
            Q0 = restr0.getCurrentCount() / r0;
            float r1 = restr1.getMaxCount() + 1;
            Q1 = restr1.getCurrentCount() / r1;
            
            // A lower Q means less of the limit is used, so that banner comes earlier.
            if (Q0 < Q1) {
                return -1;
            }
            if (Q0 > Q1) {
                return 1;
            }
            return 0;
            
        }
    }
    
}
