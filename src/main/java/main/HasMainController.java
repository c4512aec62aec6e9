package main;

import controllers.MainDashboardController;

/**
 * A page controller that wants the dashboard that loaded it.
 */
public interface HasMainController {

    void setMainController(MainDashboardController mainController);
}
