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

    final WebDriver driver = new ChromeDriver(
            new ChromeDriverService.Builder()
                    .usingDriverExecutable(new java.io.File("/usr/bin/chromedriver")).build(),
            new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless",
                    "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                    "--disable-component-update", "--disable-sync", "--no-first-run"));

    final WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(60));

    @AfterEach
    void quit() {
        driver.quit();
    }

    void greet(String name) {
        wait.until(ExpectedConditions.elementToBeClickable(By.className("v-textfield")))
                .sendKeys(name);
        driver.findElement(By.className("v-button")).click();
        wait.until(ExpectedConditions.textToBe(By.id("greeting"), "Hello, " + name));
    }

    @Test
    void legacyButtonGreetsAndTheComponentsComeBackAfterReload() {
        driver.get("http://localhost:" + port + "/");
        greet("Ada");
        driver.navigate().refresh();
        greet("Bob");
    }
}
