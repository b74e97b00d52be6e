/*
 * Drives the example in a real headless Chromium against the application on a random port. It
 * checks greeting and reload, push from a background thread, a legacy view route that holds
 * navigation until left, the legacy navigator, the legacy UI's page title and legacy polling. Each
 * test gets a browser of its own, which quit closes afterwards.
 */
package com.example.app;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Uses the example in Debian's headless Chromium, as a user would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MainViewTest {

    @LocalServerPort
    int port;

    /**
     * The driver and browser are taken from fixed system paths; the headless and no-sandbox flags
     * let the browser run without a display.
     */
    final WebDriver driver = new ChromeDriver(
            new ChromeDriverService.Builder()
                    .usingDriverExecutable(new java.io.File("/usr/bin/chromedriver")).build(),
            new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless",
                    "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                    "--disable-component-update", "--disable-sync", "--no-first-run"));

    /**
     * Each wait polls for up to 60 seconds before failing the test.
     */
    final WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(60));

    @AfterEach
    void quit() {
        driver.quit();
    }

    String open(String path) {
        driver.get("http://localhost:" + port + path);
        return driver.getCurrentUrl();
    }

    void click(String legacyButton) {
        // Legacy buttons are found as elements with role "button" whose descendants hold the
        // caption text.
        wait.until(ExpectedConditions.elementToBeClickable(By.xpath(
                "//*[@role='button' and .//*[text()='" + legacyButton + "']]"))).click();
    }

    void greet(String name) {
        wait.until(ExpectedConditions.elementToBeClickable(By.className("v-textfield")))
                .sendKeys(name);
        click("Greet");
        wait.until(ExpectedConditions.textToBe(By.id("greeting"), "Hello, " + name));
    }

    @Test
    void legacyButtonGreetsAndTheComponentsComeBackAfterReload() {
        open("/");
        greet("Ada");
        // Greeting again after the reload shows the legacy components are present and working in
        // the reloaded page.
        driver.navigate().refresh();
        greet("Bob");
    }

    @Test
    void legacyChangesFromAnotherThreadArePushed() {
        open("/");
        click("Update from a thread");
        wait.until(ExpectedConditions.textToBe(By.id("from-thread"), "Updated from a thread"));
    }

    @Test
    void legacyViewRouteGetsItsParametersAndHoldsNavigationUntilLeft() throws Exception {
        // The root URL without its trailing slash is the base for the later URL checks.
        String home = open("/").replaceAll("/$", "");
        open("/view/a/b");
        wait.until(ExpectedConditions.textToBe(By.id("parameters"), "a/b"));
        // The view holds this navigation until its Leave button is clicked; the route then shows
        // the new parameter "c".
        driver.findElement(By.linkText("Other parameters")).click();
        click("Leave");
        wait.until(ExpectedConditions.textToBe(By.id("parameters"), "c"));
        // The view postpones this navigation too, so after a one-second pause the URL must still
        // be "/view/c"; only Leave completes it.
        driver.findElement(By.linkText("Home")).click();
        Thread.sleep(1000);
        wait.until(ExpectedConditions.urlToBe(home + "/view/c"));
        click("Leave");
        wait.until(ExpectedConditions.urlToBe(home + "/"));
    }

    @Test
    void legacyNavigatorShowsTheViewItNavigatesTo() {
        open("/nav");
        wait.until(ExpectedConditions.textToBe(By.id("view-title"), "First view"));
        click("Next view");
        wait.until(ExpectedConditions.textToBe(By.id("view-title"), "Second view"));
    }

    @Test
    void appShellPicksTheLegacyUi() {
        open("/");
        wait.until(ExpectedConditions.titleIs("ExampleUI"));
    }

    @Test
    void legacyPollListenerRunsOnFlowPolls() {
        open("/");
        click("Count polls");
        // The label reads "Polls: 2" only after two polls have run the legacy listener.
        wait.until(ExpectedConditions.textToBe(By.id("polls"), "Polls: 2"));
    }
}
