package jp.co.talvetra.bbs;

/**
 * Operations the game can ask of the host app. GameWebBridge implements them against an Activity,
 * its WebView and an AudioPlayer. In that implementation, pay ignores a null or empty sku and
 * ignores calls while another purchase is running. vibrate treats 0 as 500 ms. The back-button
 * callback starts as an empty string. getOs always returns "Android". The view size comes from the
 * live WebView, so it is 0 until layout. Setting the push status saves settings at once.
 */
public interface GameBridge {
    /**
     * Reset the game state
     */
    void resetGame();

    /**
     * Call when login screen should be showed
     */
    void showLogin();

    /**
     * Call when payment process should be showed
     */
    void showPay();

    /**
     * Call when community should be showed
     */
    void showCommunity();

    /**
     * Call when item payment process should be showed
     */
    void showItemPay(int coin, String name, int price, int amount, String description, String imgPath,
                     String payId,String callbackPath, String endpointUrl);        


    /**
     * Pay item
     * @param sku product id
     * @param name product name
     * @param callback callback statement
     */
    void pay(String sku, String name, boolean autoRenewing, String callback);

    /**
     * set callback at back button
     * @param callback callback statement
     */
    void setBackButtonCallback(String callback);

    /**
     * Get callback statement when back button was pressed
     * @return callback statement
     */
    String getBackButtonCallback();

    /**
     * Play game background music
     * @param name music name
     */
    void playBgm(String name);

    /**
     * Stop background music
     */
    void stopBgm();

    /**
     * Play game sound effect
     * @param name sound name
     * @return sound id
     */
    int playSe(String name);

    /**
     * Stop sound effect with the given id
     * @param id sound id
     */
    void stopSe(int id);

    /**
     * Set each bgm volume
     * @param volume bgm volume
     */
    void setVolumeBgm(int volume);

    /**
     * Get each BGM volume
     * @return BGM volume
     */
    int getVolumeBgm();

    /**
     * Set each sound effect's volume
     * @param volume sound effect's volume
     */
    void setVolumeSe(int volume);

    /**
     * Get each sound effect's volume
     * @return sound effect's volume
     */
    int getVolumeSe();
    
    /**
     * Set each history bgm volume
     * @param volume history bgm volume
     */
    void setVolumeHistoryBgm(int volume);
    
    /**
     * Get each history BGM volume
     * @return history BGM volume
     */
    int getVolumeHistoryBgm();
    
    /**
     * Set each history sound effect's volume
     * @param volume history sound effect's volume
     */
    void setVolumeHistorySe(int volume);
    
    /**
     * Get each history sound effect's volume
     * @return history sound effect's volume
     */
    int getVolumeHistorySe();

    /**
     * vibrate terminal
     * @param milliseconds duration of vibration
     */
    void vibrate(long milliseconds);

    /**
     * Get webview's width
     * @return webview's width
     */
    int getViewWidth();

    /**
     * Get webview's height
     * @return webview 's height
     */
    int getViewHeight();

    /**
     * Get if this terminal's user receive push notification or not
     * @return push notification status
     */
    int getPushNotificationStatus();

    /**
     * Set if this terminal's user receive push notification or not
     * @param status push notification status
     */
    void setPushNotificationStatus(int status);

    /**
     * Get terminal's os
     * @return terminal's os
     */
    String getOs();
}
