package de.brilaro.cewe.applib.core.ui.task.assistent;

import de.brilaro.core.i18n.Money;

/**
 * Base of the assistant screens; holds what they offer to choose from.
 */
public abstract class AbsUISAssistent {
    /**
     * One choice of an assistant (e.g. a paper) with its price.
     */
    public static class AssistentItem {
        private final String mId;
        private final Money  mMoney;

        public AssistentItem(String id, Money money) {
            mId = id;
            mMoney = money;
        }

        public String getId() {
            return mId;
        }

        public Money getMoney() {
            return mMoney;
        }
    }
}
