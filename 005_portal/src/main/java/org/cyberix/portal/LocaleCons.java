/*
 * Collects, as public static final String fields of one final class, the keys that name the
 * portal's localized texts: page labels and buttons, user-facing errors, log messages, payment
 * wording and language names. The class keeps no per-instance state and has no methods, so there
 * is no call order to respect; other code only reads these fields. Each field is a compile-time
 * constant, so the Java compiler copies its literal into every class that uses it, and a changed
 * value reaches those classes only after they are recompiled. Values are grouped by dot-separated
 * prefixes, and a few groups use hyphens or underscores inside a segment.
 */
package org.cyberix.portal;

/**
 * Список идентификаторов для локализованных ресурсов приложения.
 */
public final class LocaleCons {

    /**
     * Строка "да".
     */
    public static final String YES = "yes";

    /**
     * Строка "нет".
     */
    public static final String NO = "no";

    /**
     * Строка "день".
     */
    public static final String DAY = "day";

    /**
     * Строка "час".
     */
    public static final String HOUR = "hour";

    /**
     * Строка "минута".
     */
    public static final String MIN = "min";

    /**
     * Строка "секунда".
     */
    public static final String SEC = "sec";

    /**
     * Строка "секунда".
     */
    public static final String SEC2 = "sec2";

    /**
     * Строка "версия".
     */
    public static final String VERSION = "version";

    /**
     * Строка "закрыть".
     */
    public static final String CLOSE = "close";

    /**
     * Строка "Выберите тариф".
     */
    public static final String CHOOSE_TARIFF = "choose.tariff";
    
    /**
     * Строка "Выберите язык".
     */
    public static final String LANGUAGE = "language";

    /**
     * Строка "Вы исчерпали лимит".
     */
    public static final String CREDIT_LIMIT_TITLE = "credit.limit.title";

    /**
     * Строка "Лимит кредита истек".
     */
    public static final String CREDIT_LIMIT_EXPIRED = "credit.limit.expired";

    /**
     * Строка "BRAS Исчерпана квота по времени и трафику.".
     */
    public static final String BRAS_QUOTA_BOTH_EXCEEDED = "bras.quota.both.exceeded";

    /**
     * Строка BRAS "Исчерпана квота по времени.".
     */
    public static final String BRAS_QUOTA_TIME_EXCEEDED = "bras.quota.time.exceeded";

    /**
     * Строка BRAS "Исчерпана квота по трафику.".
     */
    public static final String BRAS_QUOTA_VOLUME_EXCEEDED = "bras.quota.volume.exceeded";

    /**
     * Строка "Пополнить лимит".
     */
    public static final String CREDIT_LIMIT_EXTEND = "credit.limit.extend";

    /**
     * Строка "Доступ ограничен".
     */
    public static final String OUT_OF_SERVICE_TITLE = "out.of.service.title";

    /**
     * Строка "К сожалению, сегодня времени для Интернета уже нет".
     */
    public static final String OUT_OF_SERVICE_TEXT = "out.of.service.text";

    /**
     * Строка "Сообщение об ошибке". Используется как заголовок страницы ошибки.
     */
    public static final String ERROR_TITLE = "error.title";

    /**
     * Строка "Не удается выполнить запрос. Пожалуйста, повторите попытку".
     */
    public static final String ERROR_MESSAGE = "error.message";

    /**
     * Строка с кодом ошибки.
     */
    public static final String ERROR_CODE = "error.code";

    /**
     * Строка "Данный номер телефона уже используется.".
     */
    public static final String ERROR_MESSAGE_ALREADY_LOGGED_IN = "error.message.already.logged.in";

    /**
     * Строка "Error during authentication.".
     */
    public static final String ERROR_MESSAGE_ACCESS_POLICY_ERROR = "error.message.access.policy.error";

    /**
     * Строка "Моб. приложение WiFi не настроено.".
     */
    public static final String ERROR_INCORRECT_CONFIGURATION = "error.incorrect.configuration";

    /*
     * Группа строк, относящихся к странице Запроса пароля.
     */
    /**
     * Строка "Запрос пароля".
     */
    public static final String GET_PASSWORD_TITLE = "get.password.title";

    /**
     * Строка "... , выберите клиента и пароль из полученной SMS".
     */
    public static final String GET_PASSWORD_CAPTURE_MESSAGE = "get.password.capture.message";

    /**
     * Строка "Сначала вам нужно получить пароль для доступа в Интернет".
     */
    public static final String GET_PASSWORD_PHONE = "get.password.phone";

    /**
     * Строка "Отправить запрос".
     */
    public static final String GET_PASSWORD_PASSWORD_MESSAGE = "get.password.password.message";

    /**
     * Строка "Сейчас вам поступит звонок или SMS. В ответном SMS нужно отправить код в виде картинки.".
     */
    public static final String GET_PASSWORD_IMAGE_MESSAGE = "get.password.image.message";

    /**
     * Строка "Получить код в SMS".
     */
    public static final String GET_PASSWORD_GET_CODE_IN_SMS = "get.password.get.code.in.sms";

    /**
     * Строка "Выполнить звонок".
     */
    public static final String GET_PASSWORD_DO_OUTBOUND_CALL = "get.password.do.outbound.call";

    /**
     * Строка "Позвонить".
     */
    public static final String GET_PASSWORD_DO_INBOUND_CALL = "get.password.do.inbound.call";

    /**
     * Строка "Отправить SMS".
     */
    public static final String GET_PASSWORD_SEND_SMS = "get.password.send.sms";

    /**
     * Строка "Получить код MobileID".
     */
    public static final String GET_PASSWORD_GET_CODE_MOBILEID = "get.password.get.code.mobileId";

    /**
     * Константа "При отправке вам SMS произошла ошибка.".
     */
    public static final String GET_PASSWORD_SMS_SEND_ERROR_MESSAGE = "get.password.sms.send.error.message";

    /**
     * Константа "Ничего не выбрано.".
     */
    public static final String GET_PASSWORD_NO_TARIFF_SELECTED = "get.password.no.tariff.selected";

    /**
     * Константа "Выбрано некоректное значение.".
     */
    public static final String GET_PASSWORD_WRONG_TARIFF_SELECTED = "get.password.wrong.tariff.selected";

    /**
     * Строка с демо паролем для проверки.
     */
    public static final String GET_PASSWORD_DEMO_PASSWORD = "get.password.demo.password";

    /**
     * Строка "Идет обработка Вашего запроса, пожалуйста подождите ...".
     */
    public static final String GET_PASSWORD_WAIT_DATA_PROCESSING = "get.password.wait.data.processing";

    /**
     * Строка "Сейчас вам поступит SMS.".
     */
    public static final String GET_PASSWORD_WAIT_SMS = "get.password.wait.sms";

    /**
     * Строка "Сейчас вам поступит звонок.".
     */
    public static final String GET_PASSWORD_WAIT_CALL = "get.password.wait.call";

    /**
     * Строка "Произошла ошибка. Обратитесь в службу поддержки.".
     */
    public static final String GET_PASSWORD_CALL_FAILED = "get.password.call.failed";

    /**
     * Строка "Пользовательское соглашение".
     */
    public static final String AGREEMENT_TITLE = "agreement.title";

    /**
     * Строка "Помощь".
     */
    public static final String HELP_TITLE = "help.title";

    /**
     * Строка "Сперва следует указать логин.".
     */
    public static final String LOGIN_USER_NAME = "login.user.name";

    /**
     * Строка, призывающая к вводу телефона.
     */
    public static final String LOGIN_PHONE = "login.phone";

    /**
     * Строка "Пароль:".
     */
    public static final String PAGE_INDEX_PASSWORD_LABEL = "page.index.password.label";

    /**
     * Строка "PPPoE пароль:".
     */
    public static final String PAGE_INDEX_PMS_PASSWORD_LABEL = "page.index.pms.password.label";

    /**
     * Строка "Получите пароль для подключения".
     */
    public static final String LOGIN_CODE_TITLE = "login.code.title";

    /**
     * Строка "Введите буквы с картинки:".
     */
    public static final String LOGIN_INPUT_IMAGE_TEXT = "login.input.image.text";

    /**
     * Строка "Войти".
     */
    public static final String LOGIN_CONNECT = "login.connect";

    /**
     * Строка "1. Нажимая кнопку Получить пароль, я подтверждаю свое согласие с локальным проектом, в рамках которого произведено указанное действие, на обработку моих персональных данных согласно виртуальному проекту, в рамках которого производится настоящее действие.".
     */
    public static final String LOGIN_AGREEMENT_PREFIX = "login.agreement.prefix";

    /**
     * Строка "2. Нажимая кнопку Получить пароль, я подтверждаю свое согласие на получение рекламных сообщений.<A href = help.html>Правила пользования услугами и условия выхода из рассылки</A>".
     */
    public static final String LOGIN_AGREEMENT_LINK = "login.agreement.link";

    /**
     * Строка "3. Нажимая кнопку Получить пароль, я подтверждаю свое согласие на получение информационных сообщений, в рамках услуг связи ВАП.".
     */
    public static final String LOGIN_AGREEMENT_POSTFIX = "login.agreement.postfix";

    /**
     * Строка соглашения для показа внизу страницы под кнопкой "Получить пароль".
     */
    public static final String LOGIN_AGREEMENT_LINK_FOOTER = "login.agreement.link.footer";

    /**
     * Строка "Ваш телефон".
     */
    public static final String LOGIN_INPUT_PHONE = "login.input.phone";

    /**
     * Строка "Выбор тарифа".
     */
    public static final String TARIFFS_TITLE = "tariffs.title";

    /**
     * Строка "<h1>Подключение к WiFi</h1> для Вашего устройства произошло успешно, Вам доступен выход в Интернет на 2-х тарифах: выберите подходящий и разбронируйте код подключения для входа в личный кабинет затем введите код.. В Вашем <i>Личном кабинете</i> Вы можете сменить тариф и узнать об оставшихся средствах на Вашем счете.".
     */
    public static final String TARIFFS_CAPTURE_MESSAGE = "tariffs.capture.message";
    /**
     * Строка "ок".
     */
    public static final String TARIFFS_SELECT = "tariffs.select";

    /**
     * Строка "Перенаправление".
     */
    public static final String REDIRECT_TITLE = "redirect.title";


    /**
     * Строка "Давно пытаетесь подключиться?".
     */
    public static final String REDIRECT_CONTINUE = "redirect.continue";

    /**
     * Строка "Результат подключения".
     */
    public static final String SUCCESS_TITLE = "success.title";


    /**
     * Строка "Давно пытаетесь подключиться?".
     */
    public static final String SUCCESS_CONTINUE = "success.continue";


    /**
     * Строка "Попробовать позже".
     */
    public static final String SUCCESS_RETRY = "success.retry";

    /**
     * Строка "Проблема с Wi-Fi?".
     */
    public static final String WIFIFIX_TITLE = "wififix.title";

    /**
     * Строка с просьбой отправить в SMS значение, полученное в ответном сообщении.
     */
    public static final String SMS_ENTER_CODE = "sms.enter.code";

    /**
     * Строка "Перейти по ссылке.".
     */
    public static final String SMS_ENTER_CODE_URL = "sms.enter.code.url";

    /**
     * Строка "Перейдите по ссылке.".
     */
    public static final String CALL_ENTER_CODE = "call.enter.code";

    /**
     * Строка "Для ввода необходимо получить код в Личном кабинете.".
     */
    public static final String WAIT_CALL_SMS_TITLE = "wait.call.sms.title";

    /**
     * Строка "Ваш номер".
     */
    public static final String WAIT_CALL_SMS_YOUR_NUMBER = "wait.call.sms.your.number";

    /**
     * Строка "Вам поступит звонок, нужно взять его и дождаться сигнала, тогда вы авторизуетесь в системе.".
     */
    public static final String WAIT_CALL_INSTRUCTION_PREFIX = "wait.call.instruction.prefix";

    /**
     * Строка "Отключение будет произошло автоматически.".
     */
    public static final String WAIT_CALL_INSTRUCTION_SUFFIX = "wait.call.instruction.suffix";

    /**
     * Строка "Отправьте SMS сначала.".
     */
    public static final String WAIT_SMS_INSTRUCTION_PREFIX = "wait.sms.instruction.prefix";

    /**
     * Строка "Отключение произойдет автоматически после отправки без возможности повторного входа в интернет.".
     */
    public static final String WAIT_SMS_INSTRUCTION_SUFFIX = "wait.sms.instruction.suffix";

    /**
     * Строка "Если Ваше устройство на базе ОС iOS, то алгоритм подключения будет немного отличаться. После получения ответного сообщения и перехода по ссылке в нем Вам нужно снова включить Wi-Fi и обновить страницу Вашего загрузчика, чтобы получить доступ к Интернету.".
     */
    public static final String WAIT_APPLE_WARNING_SMS = "wait.apple.warning.sms";

    /**
     * Строка "Если Ваше устройство на базе ОС iOS, то алгоритм подключения будет немного отличаться. После завершения вызова Вам нужно снова включить Wi-Fi и обновить страницу Вашего загрузчика, чтобы получить доступ к Интернету.".
     */
    public static final String WAIT_APPLE_WARNING_CALL = "wait.apple.warning.call";

    /**
     * Opens a "common." group with COMMON_CURRENT and COMMON_SELECTED further down. String
     * equality is exact and case-sensitive, so the shared prefix is only a naming pattern; nothing
     * in the class ties the three keys together.
     */
    public static final String COMMON_WARNING = "common.warning";

    /**
     * Константа с сообщением об ошибке в имени пользователя.
     */
    public static final String USERNAME_ERROR_MESSAGE = "username.error.message";

    /**
     * Строка "Введите логин".
     */
    public static final String AUTH_COMMANDER_INPUT_LOGIN = "auth.commander.input.login";

    /**
     * Строка "Введите пароль".
     */
    public static final String AUTH_COMMANDER_INPUT_PASSWORD = "auth.commander.input.password";

    /**
     * Строка "Этот тип услуги в данный момент недоступен".
     */
    public static final String AUTH_COMMANDER_SSID_LOCKED = "auth.commander.ssid.locked";
    
    /**
     * Строка "Требуется включить Opt82 на SSID".
     */
    public static final String AUTH_COMMANDER_OPT82_REQUIRED = "auth.commander.opt82.required";

    /**
     * Строка "Неверный логин".
     */
    public static final String AUTH_COMMANDER_INCORRECT_LOGIN = "auth.commander.incorrect.login";

    /**
     * Строка "Неверные логин или пароль".
     */
    public static final String AUTH_COMMANDER_INCORRECT_LOGIN_PASSWORD = "auth.commander.incorrect.login.password";

    /**
     * Строка "К сожалению Ваша Учетная запись заблокирована".
     */
    public static final String AUTH_COMMANDER_ACCOUNT_SERVICE_LOCKED = "auth.commander.account.service.locked";

    /**
     * Строка "Срок действия Учетной записи истек".
     */
    public static final String AUTH_COMMANDER_ACCOUNT_SESSION_EXPIRED = "auth.commander.account.session.expired";

    /**
     * Строка "Учетной записи запрещено подключаться к данной точке доступа".
     */
    public static final String AUTH_COMMANDER_USER_CONNECT_AP_FORBIDDEN = "auth.commander.user.connect.ap.forbidden";

    /**
     * Строка "Данный номер телефона уже используется"
     */
    public static final String AUTH_COMMANDER_USER_ALREADY_LOGGED_IN = "auth.commander.user.already.logged.in";

    /**
     * Строка "Лимит подключений исчерпан".
     */
    public static final String AUTH_COMMANDER_SESSION_LIMIT = "auth.commander.session.limit";

    /**
     * Строка "Извините, мы не можем предоставить выход в Интернет в данный момент(-289)".
     */
    public static final String AUTH_COMMANDER_LICENSE_LIMIT = "auth.commander.license.limit";

    /**
     * Строка "Пожалуйста, заполните поле Имя пользователя".
     */
    public static final String AUTH_COMMANDER_INPUT_USERNAME = "auth.commander.input.username";

    /**
     * Строка "Срок действия Учетной записи истек".
     */
    public static final String AUTH_COMMANDER_ACCOUNT_EXPIRED = "auth.commander.account.expired";

    /**
     * Строка "Ошибка доступа.".
     */
    public static final String AUTH_COMMANDER_ACCOUNT_ACCESS_DENIED = "auth.commander.account.access.denied";

    /**
     * Строка "Ошибка параметров тарифа.".
     */
    public static final String AUTH_COMMANDER_TARIFF_PARAMETERS_ERROR = "auth.commander.tariff.parameters.error";

    /**
     * Строка "Ошибка в работе системы".
     */
    public static final String AUTH_COMMANDER_SERVICE_ERROR = "auth.commander.service.error";

    /**
     * Строка "Ошибка взаимодействия с BRAS.".
     */
    public static final String AUTH_COMMANDER_BRAS_INTERACTION_ERROR = "auth.commander.bras.interaction.error";

    /**
     * Строка "Выход Ваших данных в сеть интернет не позволен по политике администратора (-1077).".
     */
    public static final String AUTH_COMMANDER_BRAS_UNKNOW_RESPONCE_ERROR = "auth.commander.bras.unknow.responce.error";

    /**
     * Строка "Время сеанса закончилось".
     */
    public static final String AUTH_COMMANDER_SESSION_EXPIRED = "auth.commander.session.expired";

    /**
     * Строка "Сейчас Вы не можете подключится к WiFi сети пожалуйста попробуйте позже (-801)"
     */
    public static final String AUTH_COMMANDER_IMPOSSIBLE_CONNECT_WIFI = "auth.commander.impossible.connect.wifi";

    /**
     * Константа "Указанный тариф не найден и использован тариф по умолчанию.".
     */
    public static final String CHECK_PRICE_SERVLET_WRONG_TARIFF = "check.price.servlet.wrong.tariff";

    /**
     * Константа "Тарифы не достижимы.".
     */
    public static final String CHECK_PRICE_SERVLET_UNREACHED_TARIFF = "check.price.servlet.unreached.tariff";

    /**
     * Константа "Не удалось получить заголовок страницы, предложите пользователю вернуться на страницу и попробовать еще раз.".
     */
    public static final String CHECK_PRICE_SERVLET_LIMIT_ATTEMPT = "check.price.servlet.limit.attempt";

    /**
     * Константа "Пожалуйста ждите, осталось секунд.".
     */
    public static final String CHECK_PRICE_SERVLET_TRY_IN = "check.price.servlet.try.in";

    /**
     * Константа, сообщающая, что пользователь исчерпал лимит времени на определенный диапазон времени.
     */
    public static final String FILTER_WORKTIME_EXPIRED = "filter.worktime.expired";

    /**
     * Константа, сообщающая, что пользователь исчерпал лимит трафика.
     */
    public static final String FILTER_TRAFFIC_EXPIRED = "filter.traffic.expired";

    /**
     * Константа, сообщающая фильтру, что время сессии истекло.
     */
    public static final String FILTER_SESSION_TIME_EXPIRED = "filter.session.time.expired";

    /**
     * Константа, сообщающая фильтру ошибку при перезагрузке свойств.
     */
    public static final String FILTER_RELOAD_PROPERTIES_ERROR = "filter.reload.properties.error";

    /**
     * Константа, сообщающая, что доступ не оплачен.
     */
    public static final String ACCESS_NOT_PAID = "access.not.paid";
    
    /**
     * Константа, сообщающая, что доступ оплачен, но немогу быть предоставлен.
     */
    public static final String ACCESS_PAID_BUT_NOT_GRANTED = "access.paid.but.not.granted";

    /**
     * Константа "Возникла системная ошибка. Подождите, пожалуйста, пару минут, и повторите попытку входа.".
     */
    public static final String SYSTEM_ERROR = "system.error";

    /**
     * Константа с сообщением о том, что не найдена страница. Добавить "[", номер страницы. Потом "]".
     */
    public static final String PAGE_NOT_FOUND = "page.not.found";

    /**
     * Константа с сообщением об ошибке.
     */
    public static final String ERROR_404 = "error.404";

    /**
     * Константа с сообщением об ошибке.
     */
    public static final String DELETE_CLIENT_COMMANDER_RETRIEVE_SSID_LIST_WEB_PORTAL_ERROR = "delete.client.commander.retrieve.ssid.list.web.portal.error";

    /**
     * Константа с сообщением об ошибке inicialize SNMP.
     */
    public static final String SNMP_INIT_ERROR = "snmp.init.error";

    /**
     * Константа с сообщением об ошибки в свойствах портала.
     */
    public static final String UTILS_LOAD_VIRTUAL_PORTAL_PROPERTIES_ERROR = "utils.load.virtual.portal.properties.error";

    /**
     * Строка. Элемент связи к первому полю формы. Например: "Имя".
     */
    public static final String GET_CLIENT_FIRST_NAME = "get.client.first.name";

    /**
     * Строка. Элемент связи ко второму полю формы. Например: "Фамилия".
     */
    public static final String GET_CLIENT_SECOND_NAME = "get.client.second.name";

    /**
     * Строка. Элемент связи к третьему полю формы. Например: Email.
     */
    public static final String GET_CLIENT_EMAIL = "get.client.email";

    /**
     * Константа, сообщающая, что телефон оказался невалид.
     */
    public static final String PHONE_INVALID_MESSAGE = "phone.invalid.message";

    /**
     * Константа, сообщающая, что возраст не подтвержден.
     */
    public static final String CONFIRM_AGE_MESSAGE = "confirm.age.message";

    /**
     * Константа, сообщающая, что согласие на рекламу не дано.
     */
    public static final String CONFIRM_ADVERT_MESSAGE = "confirm.advert.message";

    /**
     * Константа, сообщающая, что согласие пользовательское или личное не дано.
     */
    public static final String CONFIRM_ALL_MESSAGE = "confirm.all.message";

    /**
     * Константа, сообщающая, что имя оказалось невалид.
     */
    public static final String FIRST_NAME_INVALID_MESSAGE = "first.name.invalid.message";

    /**
     * Константа, сообщающая, что фамилия невалид.
     */
    public static final String SECOND_NAME_INVALID_MESSAGE = "second.name.invalid.message";

    /**
     * Константа, сообщающая, что email невалид.
     */
    public static final String EMAIL_INVALID_MESSAGE = "email.invalid.message";

    /**
     * Подсказка в поле ввода имени.
     */
    public static final String FIRST_NAME_PLACEHOLDER = "first.name.placeholder";

    /**
     * Подсказка в поле ввода фамилии.
     */
    public static final String SECOND_NAME_PLACEHOLDER = "second.name.placeholder";

    /**
     * Константа, сообщающая, что Ошибка BRAS сессии.
     */
    public static final String BRAS_SESSION_QUERY_ERROR = "bras.session.query.error";

    /**
     * Константа в заголовок стартовой страницы vPortal. Показывается когда доступ не был получен.
     */
    public static final String ACCESS_DENIED_TITLE = "access.denied.title";

    /**
     * Константа в заголовке стартовой страницы vPortal. Показывается тогда, когда доступ есть, но ограничен.
     */
    public static final String ACCESS_LIMITED_TITLE = "access.limited.title";

    /**
     * Константа, сообщающая, что есть возможность показать детальное описание ошибки.
     */
    public static final String ERROR_MESSAGE_DETAIL_EXPAND = "error.message.detail.expand";

    /**
     * Константа, сообщающая, что есть возможность показать ошибку, возникшую на системном уровне.
     */
    public static final String ERROR_MESSAGE_SYSTEM_EXPAND = "error.message.system.expand";

    /**
     * Сообщение пользователю о невалидной captcha.
     */
    public static final String CAPTCHA_INVALID = "captcha.invalid";

    /**
     * Сообщение пользователю о том, что запрос не содержит параметр captcha.
     */
    public static final String NO_CAPTCHA_IN_REQUEST = "no.captcha.in.request";

    /**
     * Сообщение пользователю о том, что срок действия captcha истек.
     */
    public static final String CAPTCHA_EXPIRED = "captcha.expired";

    /**
     * Лог сообщение в случае если при попытке входа на WiFi
     * не был передан username/логин для авторизации.
     */
    public static final String AUTH_LOGIN_NONE = "auth.login.none";

    /**
     * Лог сообщение в случае если при попытке входа на WiFi
     * не был передан password/пароль для авторизации.
     */
    public static final String AUTH_PASS_NONE = "auth.pass.none";

    /**
     * Лог сообщение о том что не удалось авторизоваться в BRAS
     * по причине неправильного пароля.
     */
    public static final String AUTH_COMMANDER_INCORRECT_SECRET = "auth.commander.incorrect.secret";

    /**
     * Лог сообщение о том что не удалось авторизоваться в BRAS
     * по причине того что не был найден хотспот для авторизации.
     */
    public static final String AUTH_COMMANDER_NO_SUCH_AP = "auth.commander.no.such.ap";

    /**
     * Лог сообщение о том что происходит некритическая ошибка NBI.
     */
    public static final String NBI_ERROR = "nbi.error";

    /**
     * Лог сообщение о том, что при попытке работы с вебнтерфейсом,
     * выяснилось, что он еще не был загружен на стороне PMS.
     */
    public static final String NOT_INITIALIZED = "not.initialized";

    /**
     * Лог сообщение о том что в запросе к порталу  передан некорректный адрес портала.
     */
    public static final String AP_PORTAL_INCORRECT = "ap.portal.incorrect";

    /**
     * Лог сообщение о том что в запросе к порталу не был передан адрес портала.
     */
    public static final String AP_PORTAL_NOT_RECEIVED = "ap.portal.not.received";

    /**
     * Лог сообщение о том что в запросе к порталу передан некорректный IP адрес BRAS.
     */
    public static final String AP_IP_INCORRECT = "ap.ip.incorrect";

    /**
     * Лог сообщение о том что в запросе к порталу не был передан IP адрес BRAS.
     */
    public static final String AP_IP_NOT_RECEIVED = "ap.ip.not.received";

    /**
     * Лог сообщение о том что в запросе к порталу пароль к базе BRAS не прошел routerkeyString валидацию.
     */
    public static final String AP_SECRET_INCORRECT = "ap.secret.incorrect";

    /**
     * Лог сообщение о том что в запросе к порталу не был передан пароль к базе BRAS.
     */
    public static final String AP_SECRET_NOT_RECEIVED = "ap.secret.not.received";

    /**
     * Лог сообщение о том что в запросе к порталу имя hotspot BRAS не прошло alnumString валидацию.
     */
    public static final String AP_SSID_INCORRECT = "ap.ssid.incorrect";

    /**
     * Лог сообщение о том что в запросе к порталу не был передан hotspotname BRAS.
     */
    public static final String AP_SSID_NOT_RECEIVED = "ap.ssid.not.received";

    /**
     * Лог сообщение о том что в запросе к порталу domain не прошел noSpacesString валидацию.
     */
    public static final String AP_DOMAIN_INCORRECT = "ap.domain.incorrect";

    /**
     * Лог сообщение о том что в запросе к порталу не был передан параметр domain.
     */
    public static final String AP_DOMAIN_NOT_RECEIVED = "ap.domain.not.received";

    /**
     * Лог сообщение о том что в запросе к порталу параметр не был получен.
     */
    public static final String AP_PARAM_NOT_RECEIVED = "ap.param.not.received";

    /**
     * Лог сообщение о некорректной работе диалогового клиента с PCRF.
     */
    public static final String PCRF_ERROR = "pcrf.error";

    /**
     * Ключ строки: "Добро пожаловать".
     */
    public static final String WELCOME_TITLE = "welcome.title";

    /**
     * Ключ строки "Вы вошли в Интернет ...".
     */
    public static final String WELCOME_GREETING = "welcome.greeting";

    /**
     * Ключ строки "Пользуйтесь нашей сетью и получайте удовольствие!".
     */
    public static final String WELCOME_GREETING2 = "welcome.greeting2";

    /**
     * Строка "виртуальный ваучер".
     */
    public static final String AUTH_VOUCHER = "auth.voucher";

    /**
     * Строка "номер".
     */
    public static final String AUTH_NUMBER = "auth.number";

    /**
     * Строка "логин".
     */
    public static final String AUTH_LOGIN = "auth.login";

    /**
     * Ключ строки "Кажется, ваша сессия опять протухла!".
     */
    public static final String SESSION_EXPIRED_TITLE = "session.expired.title";

    /**
     * Ключ строки "Автоматическое обновление страницы заблокировано. Нажмите на кнопку".
     */
    public static final String SESSION_EXPIRED_WARNING_PREFIX = "session.expired.warning.prefix";

    /**
     * Ключ строки "обновления и потом выполните обычную авторизацию.".
     */
    public static final String SESSION_EXPIRED_WARNING_POSTFIX = "session.expired.warning.postfix";

    /**
     * Ключ строки "Обновить".
     */
    public static final String SESSION_EXPIRED_REFRESH = "session.expired.refresh";

    /**
     * Не доверенное средство предоставления идентификации/аутентификации.
     */
    public static final String ESIA_NOT_TRUSTED = "esia.not.trusted";

    /**
     * Для использования услуги необходимо подключиться через единую систему идентификации и аутентификации.
     */
    public static final String ESIA_ACCESS_DENIED = "esia.access.denied";

    /**
     * Ошибка не доверенного средства предоставления идентификации/аутентификации.
     */
    public static final String ESIA_ERROR = "esia.error";

    /**
     * Слово которое используется для пометки, что данный предмет выбран сейчас. Например:  выбран текущий язык
     * или текущие параметры тарифа.
     */
    public static final String COMMON_CURRENT = "common.current";

    /**
     * Слово которое используется для пометки, что данный предмет выбран. Из списка например.
     */
    public static final String COMMON_SELECTED = "common.selected";
    
    /**
     * Key in the page.index group. PAGE_INDEX_LOGIN_PMS below is this same value with ".pms"
     * appended, so the two are separate keys and each needs its own entry.
     */
    public static final String PAGE_INDEX_LOGIN = "page.index.login";
    
    /**
     * Variant of PAGE_INDEX_LOGIN with ".pms" at the end. PAGE_INDEX_PMS_PASSWORD_LABEL and
     * PAGE_INDEX_PMS_USERNAME_LABEL instead put the pms segment straight after "page.index.", so
     * the variant keys are not built the same way.
     */
    public static final String PAGE_INDEX_LOGIN_PMS = "page.index.login.pms";
    
    /**
     * Single word after "page.index.", the same shape as the login and registration keys beside
     * it. A new key of this kind should keep the lowercase, dot-only form they use.
     */
    public static final String PAGE_INDEX_ESIA = "page.index.esia";

    /**
     * Independent of PLEASE_REGISTER_AGAIN further down, whose value has no page.index prefix.
     * Changing one of these keys leaves the other untouched.
     */
    public static final String PAGE_INDEX_REGISTRATION = "page.index.registration";
    
    /**
     * PAGE_INDEX_PHONE_CONFIRM and PAGE_INDEX_AGE_CONFIRM below put another word before
     * ".confirm". Because this key ends directly after "page.index.", it is not a prefix of either
     * of them.
     */
    public static final String PAGE_INDEX_CONFIRM = "page.index.confirm";

    /**
     * Paired with PAGE_INDEX_PMS_USERNAME_LABEL, which inserts "pms." after "page.index.".
     * PAGE_INDEX_PASSWORD_LABEL and PAGE_INDEX_PMS_PASSWORD_LABEL earlier in the class follow the
     * same pattern.
     */
    public static final String PAGE_INDEX_USERNAME_LABEL = "page.index.username.label";
    
    /**
     * Counterpart of PAGE_INDEX_USERNAME_LABEL. The constant name places PMS after PAGE_INDEX just
     * as the value places pms after page.index, so name and value stay parallel.
     */
    public static final String PAGE_INDEX_PMS_USERNAME_LABEL = "page.index.pms.username.label";
    
    /**
     * Shares the "page.index.username." start with PAGE_INDEX_USERNAME_LABEL. Unlike the label,
     * this placeholder key has no pms variant anywhere in the class.
     */
    public static final String PAGE_INDEX_USERNAME_PLACEHOLDER = "page.index.username.placeholder";
    
    /**
     * Separate from DEMO_TARIFF_NAME, DEMO_PHONE_NUMBERS and GET_PASSWORD_DEMO_PASSWORD, which
     * start with "demo." or "get.password." instead of "page.index.".
     */
    public static final String PAGE_INDEX_DEMO_MODE = "page.index.demo.mode";
    
    /**
     * Its value is a strict prefix of the value of PAGE_INDEX_ADVERTISEMENT_APPROVAL_REQUIRED.
     * String equality still treats them as unrelated keys, even though one begins with the other.
     */
    public static final String PAGE_INDEX_ADVERTISEMENT_APPROVAL = "page.index.advertisement.approval";
    
    /**
     * The approval key plus ".required". PAGE_INDEX_AGE_CONFIRM_REQUIRED follows the same
     * base-plus-required pairing for the age key.
     */
    public static final String PAGE_INDEX_ADVERTISEMENT_APPROVAL_REQUIRED = "page.index.advertisement.approval.required";

    /**
     * Third key under "page.index.advertisement.". Its last segment is agreement, so unlike the
     * required variant it does not extend the approval key.
     */
    public static final String PAGE_INDEX_ADVERTISEMENT_AGREEMENT = "page.index.advertisement.agreement";
    
    /**
     * One of the few keys with no dot at all, like YES, NO, CLOSE and VERSION. RIGHTS_RESERVED
     * further down also has no dot, but it joins its words with a hyphen.
     */
    public static final String BACK = "back";

    /**
     * Here "already" follows "wait." directly, while WAIT_SMS_ALREADY_SEND puts "sms" first.
     * Swapping call for sms therefore does not turn one of these keys into the other.
     */
    public static final String WAIT_ALREADY_CALL = "wait.already.call";

    /**
     * Extends the "wait.sms." prefix used by WAIT_SMS_INSTRUCTION_PREFIX and
     * WAIT_SMS_INSTRUCTION_SUFFIX. Its last word must stay exactly as written for string equality
     * to hold.
     */
    public static final String WAIT_SMS_ALREADY_SEND = "wait.sms.already.send";

    /**
     * Joins WAIT_CALL_SMS_TITLE and WAIT_CALL_SMS_YOUR_NUMBER under "wait.call.sms.". That prefix
     * differs from the "wait.call.instruction" and "wait.sms.instruction" keys.
     */
    public static final String WAIT_CALL_SMS_TRY_ANOTHER_METHOD = "wait.call.sms.try.another.method";

    /**
     * Top-level "demo." key. TARIFFS_TITLE, CHOOSE_TARIFF and the other tariff keys do not share
     * its prefix.
     */
    public static final String DEMO_TARIFF_NAME = "demo.tariff.name";

    /**
     * Second key under "demo.". Together with DEMO_TARIFF_NAME it makes up the whole demo group,
     * which is separate from PAGE_INDEX_DEMO_MODE.
     */
    public static final String DEMO_PHONE_NUMBERS = "demo.phone.numbers";

    /**
     * First of three nearby page.index keys that end in or contain code. Only PAGE_INDEX_CODE and
     * PAGE_INDEX_CODE_PLACEHOLDER start with "page.index.code"; this one does not.
     */
    public static final String PAGE_INDEX_ALREADY_GOT_CODE = "page.index.already.got.code";

    /**
     * Its value is a strict prefix of the value of PAGE_INDEX_CODE_PLACEHOLDER. The constant names
     * mirror this, since that name is this one plus _PLACEHOLDER.
     */
    public static final String PAGE_INDEX_CODE = "page.index.code";

    /**
     * Uses the same ".placeholder" ending as PAGE_INDEX_USERNAME_PLACEHOLDER, so the placeholder
     * keys on this page share one suffix convention.
     */
    public static final String PAGE_INDEX_CODE_PLACEHOLDER = "page.index.code.placeholder";

    /**
     * Three words after "page.index.", joined by dots like every page.index key. Hyphens and
     * underscores appear only in other groups further down.
     */
    public static final String PAGE_INDEX_DO_AUTH = "page.index.do.auth";

    /**
     * Pairs with PAGE_INDEX_AGE_CONFIRM in the form page.index.<word>.confirm. Only the age key
     * has a ".required" companion.
     */
    public static final String PAGE_INDEX_PHONE_CONFIRM = "page.index.phone.confirm";

    /**
     * Its value is a prefix of the value of PAGE_INDEX_AGE_CONFIRM_REQUIRED. CONFIRM_AGE_MESSAGE
     * earlier is a different key entirely: its words come in reverse order and it has no
     * page.index prefix.
     */
    public static final String PAGE_INDEX_AGE_CONFIRM = "page.index.age.confirm";

    /**
     * Built like PAGE_INDEX_ADVERTISEMENT_APPROVAL_REQUIRED: the base key plus ".required".
     */
    public static final String PAGE_INDEX_AGE_CONFIRM_REQUIRED = "page.index.age.confirm.required";

    /**
     * Текст сообщение об ошибке авторизации, которое отображает страница ошибки.
     * Выдается в том случае, если Учетная запись найдена в blacklist'e по mac адресу.
     */
    public static final String MAC_ERROR_BLACKLIST = "mac.error.blacklist";

    /**
     * Текст сообщение об ошибке авторизации, которое отображает страница ошибки.
     * Выдается в том случае, если Учетная запись найдена в whitelist'e по mac адресу.
     */
    public static final String MAC_ERROR_WHITELIST = "mac.error.whitelist";
    
    /**
     * Follows MAC_ERROR_BLACKLIST but has "def" in place of "mac" as the first segment. Both are
     * plain Strings, so passing one constant where the other was meant selects the other key and
     * gives no compile error.
     */
    public static final String DEF_ERROR_BLACKLIST = "def.error.blacklist";
    
    /**
     * Relates to MAC_ERROR_WHITELIST in the same way DEF_ERROR_BLACKLIST relates to
     * MAC_ERROR_BLACKLIST. Only the first segment tells the four blacklist and whitelist keys
     * apart.
     */
    public static final String DEF_ERROR_WHITELIST = "def.error.whitelist";
    
    /**
     * First of two keys under "cookie.". Its neighbour COOKIE_ALERT shares nothing with it beyond
     * that prefix.
     */
    public static final String COOKIE_DISABLED = "cookie.disabled";
    
    /**
     * Completes the "cookie." pair. Both keys are single-word leaves with no further dotted
     * segments.
     */
    public static final String COOKIE_ALERT = "cookie.alert";
    
    /**
     * Opens a two-key group whose prefix has two dotted segments; FAN_ID_NAME shares that prefix.
     */
    public static final String FAN_ID_SIGNIN = "fan.id.signin";
    
    /**
     * Same two-segment prefix as FAN_ID_SIGNIN. The constant names mirror it, with FAN_ID for the
     * prefix and the last word as the suffix.
     */
    public static final String FAN_ID_NAME = "fan.id.name";

    /**
     * Its value is a strict prefix of the value of TIMER_RESEND_AGAIN. PLEASE_REGISTER_AGAIN sits
     * between the two in the source but belongs to neither.
     */
    public static final String TIMER_RESEND = "timer.resend";

    /**
     * Ends in ".again" like TIMER_RESEND_AGAIN, but its own first segment keeps it outside the
     * timer group.
     */
    public static final String PLEASE_REGISTER_AGAIN = "please.register.again";

    /**
     * The value of TIMER_RESEND plus ".again". Both exist as separate keys.
     */
    public static final String TIMER_RESEND_AGAIN = "timer.resend.again";

    /**
     * GET_PASSWORD_SMS_SEND_ERROR_MESSAGE ends in the same ".error.message" but lives under
     * "get.password.", so each of the two needs its own entry.
     */
    public static final String SMS_GATE_ERROR_MESSAGE = "sms.gate.error.message";

    /**
     * Общее сообщение об ошибке регистрации в платежной системе.
     */
    public static final String PAYMENT_ERROR = "payment.error";

    /**
     * The only key whose first segment is privacy. The payment consent keys below spell
     * "privacy_consent" with an underscore, so they do not share this prefix.
     */
    public static final String PRIVACY_POLICY = "privacy.policy";

    /**
     * The first key to join words with an underscore after "payment.".
     * PAYMENT_PRIVACY_CONSENT_PART2 extends it with "_part2", again by underscore and not by a
     * dot.
     */
    public static final String PAYMENT_PRIVACY_CONSENT = "payment.privacy_consent";

    /**
     * The value of PAYMENT_PRIVACY_CONSENT plus "_part2", so it begins with that key's value. The
     * constant name keeps the same PART2 ending.
     */
    public static final String PAYMENT_PRIVACY_CONSENT_PART2 = "payment.privacy_consent_part2";
    
    /**
     * Underscore-joined like the consent keys. The payment group mixes this form with dotted keys
     * such as PAYMENT_PROCEED and PAYMENT_PAGE_TITLE.
     */
    public static final String PAYMENT_SERVICE_DESCRIPTION = "payment.service_description";
    
    /**
     * Shares the "payment.service_" start with PAYMENT_SERVICE_DESCRIPTION, with an underscore
     * after service here as well.
     */
    public static final String PAYMENT_SERVICE_COST = "payment.service_cost";

    /**
     * Shares the "currency." prefix with CURRENCY_RUBLE. Its last segment is a prefix of the other
     * key's last segment, yet the full keys are still distinct strings.
     */
    public static final String CURRENCY_RUB = "currency.rub";

    /**
     * Differs from CURRENCY_RUB only in the letters after "rub". The two constants are easy to
     * confuse, but they select different keys.
     */
    public static final String CURRENCY_RUBLE = "currency.ruble";

    /**
     * The underscore after system puts this key outside the dotted "payment.system." branch that
     * follows. The two forms share only the characters up to system.
     */
    public static final String PAYMENT_SYSTEM_SUPPORT = "payment.system_support";

    /**
     * First of four keys in the dotted "payment.system." branch, each ending in a short lowercase
     * name.
     */
    public static final String PAYMENT_SYSTEM_MIR = "payment.system.mir";

    /**
     * Same "payment.system." branch as PAYMENT_SYSTEM_MIR; only the last segment differs.
     */
    public static final String PAYMENT_SYSTEM_VISA = "payment.system.visa";

    /**
     * Third "payment.system." key. All four constant names are the uppercased last segment after
     * PAYMENT_SYSTEM_.
     */
    public static final String PAYMENT_SYSTEM_MASTERCARD = "payment.system.mastercard";

    /**
     * Last key of the "payment.system." branch. A further entry would use the dotted form, not the
     * underscore form of PAYMENT_SYSTEM_SUPPORT.
     */
    public static final String PAYMENT_SYSTEM_JCB = "payment.system.jcb";

    /**
     * Dotted payment key with one word after the prefix, unlike the underscore-joined service and
     * consent keys above.
     */
    public static final String PAYMENT_PROCEED = "payment.proceed";

    /**
     * Two dotted words after "payment.". Compare PAYMENT_SERVICE_COST, where the words after
     * "payment." are joined by an underscore.
     */
    public static final String PAYMENT_PAGE_TITLE = "payment.page.title";

    /**
     * Starts the language-name group. Every value is "language.name." followed by a lowercase
     * code, and every constant name ends in that code uppercased.
     */
    public static final String LANGUAGE_NAME_RU = "language.name.ru";

    /**
     * Follows the group pattern. A key built at run time as "language.name." + "en" equals this
     * value under equals(), but is not necessarily the same reference under == unless it is
     * interned.
     */
    public static final String LANGUAGE_NAME_EN = "language.name.en";

    /**
     * Same pattern with the code kk. Only the last segment tells the language keys apart, so each
     * code must be unique in the group.
     */
    public static final String LANGUAGE_NAME_KK = "language.name.kk";
    
    /**
     * Same pattern with zh. LANGUAGE earlier in the class equals this group's first segment on its
     * own; it is a key in its own right and not a member of the group.
     */
    public static final String LANGUAGE_NAME_ZH = "language.name.zh";
    
    /**
     * Same pattern with fa. The trailing spaces on some of these source lines lie outside the
     * literals and do not change the values.
     */
    public static final String LANGUAGE_NAME_FA = "language.name.fa";
    
    /**
     * Same pattern with de. The codes are lowercase, and String equality is case-sensitive, so an
     * uppercase code would not match.
     */
    public static final String LANGUAGE_NAME_DE = "language.name.de";
    
    /**
     * Same pattern with es. The group is not in alphabetical order, so a key's position carries no
     * meaning.
     */
    public static final String LANGUAGE_NAME_ES = "language.name.es";
    
    /**
     * Same pattern with fr. Like every field here, it is inlined into the classes that use it at
     * compile time.
     */
    public static final String LANGUAGE_NAME_FR = "language.name.fr";
    
    /**
     * Same pattern with it. The extra spaces after the semicolon are outside the string.
     */
    public static final String LANGUAGE_NAME_IT = "language.name.it";    
    
    /**
     * Same pattern with ja.
     */
    public static final String LANGUAGE_NAME_JA = "language.name.ja";
    
    /**
     * Same pattern with mn. Every code in this group has two letters except that of
     * LANGUAGE_NAME_BUA.
     */
    public static final String LANGUAGE_NAME_MN = "language.name.mn";
    
    /**
     * The only three-letter code in the group. Code that assumed a two-letter suffix would never
     * form this key.
     */
    public static final String LANGUAGE_NAME_BUA = "language.name.bua";
    
    /**
     * Last of the thirteen keys that share the "language.name." prefix.
     */
    public static final String LANGUAGE_NAME_UZ = "language.name.uz";

    /**
     * The only key under "sms.template.". SMS_ENTER_CODE and SMS_GATE_ERROR_MESSAGE share its
     * first segment but nothing after it.
     */
    public static final String SMS_TEMPLATE_DEFAULT = "sms.template.default";
    
    /**
     * Begins the "mobile.id." group of ten keys. GET_PASSWORD_GET_CODE_MOBILEID earlier writes the
     * same words as camel-case "mobileId" under "get.password.", which makes it a different key.
     */
    public static final String MOBILE_ID_FAILED_SENT_REQUEST = "mobile.id.failed.sent.request";
    
    /**
     * One of four "mobile.id." keys ending in ".error". The rest of the group end in other words,
     * such as failure, failed, found or code.
     */
    public static final String MOBILE_ID_UNKNOWN_ERROR = "mobile.id.unknown.error";
    
    /**
     * Ends in ".error" like MOBILE_ID_UNKNOWN_ERROR. It shares no deeper prefix with
     * MOBILE_ID_REAUTHENTICATE_ERROR.
     */
    public static final String MOBILE_ID_UNAUTHENTICATED_ERROR = "mobile.id.unauthenticated.error";

    /**
     * Has three dotted words between the prefix and ".error", the longest tail among the
     * "mobile.id." error keys.
     */
    public static final String MOBILE_ID_UNSUPPORTED_OPERATOR_ERROR = "mobile.id.unsupported.operator.error";

    /**
     * Last of the four "mobile.id." keys that end in ".error".
     */
    public static final String MOBILE_ID_REAUTHENTICATE_ERROR = "mobile.id.reauthenticate.error";

    /**
     * Opens the "mobile.id.mac." sub-prefix, which it shares with
     * MOBILE_ID_MAC_AUTHENTICATE_FAILURE.
     */
    public static final String MOBILE_ID_MAC_NOT_FOUND = "mobile.id.mac.not.found";

    /**
     * Second and last key under "mobile.id.mac.".
     */
    public static final String MOBILE_ID_MAC_AUTHENTICATE_FAILURE = "mobile.id.mac.authenticate.failure";

    /**
     * Opens the "mobile.id.sms.check." sub-prefix, shared with MOBILE_ID_SMS_CHECK_LIMIT_REACHED.
     * MOBILE_ID_SMS_WRONG_CODE shares only "mobile.id.sms.".
     */
    public static final String MOBILE_ID_SMS_CHECK_FAILED = "mobile.id.sms.check.failed";

    /**
     * Second "mobile.id.sms.check." key, with two more dotted words after check.
     */
    public static final String MOBILE_ID_SMS_CHECK_LIMIT_REACHED = "mobile.id.sms.check.limit.reached";

    /**
     * Falls under "mobile.id.sms." but not under "mobile.id.sms.check.", so it stands apart from
     * the two check keys.
     */
    public static final String MOBILE_ID_SMS_WRONG_CODE = "mobile.id.sms.wrong.code";
    
    /**
     * Begins six keys that share one two-segment prefix ending in ".session.". Each constant name
     * starts with the same two words as that prefix.
     */
    public static final String CISCO_SESSION_LOGGED_IN = "cisco.session.logged.in";
    
    /**
     * Same group prefix, followed by two dotted words.
     */
    public static final String CISCO_SESSION_NOT_CONFIGURED = "cisco.session.not.configured";
    
    /**
     * Same group prefix, followed by three dotted words. It is a different key from the group's
     * incorrect-login key, although both end in login.
     */
    public static final String CISCO_SESSION_CANNOT_USE_LOGIN = "cisco.session.cannot.use.login";
    
    /**
     * Same group prefix, followed by two dotted words.
     */
    public static final String CISCO_SESSION_ACCOUNT_EXCLUDED = "cisco.session.account.excluded";
    
    /**
     * Same group prefix. AUTH_COMMANDER_INCORRECT_LOGIN ends in the same two words but sits under
     * "auth.commander.".
     */
    public static final String CISCO_SESSION_INCORRECT_LOGIN = "cisco.session.incorrect.login";
    
    /**
     * Last of the six. MOBILE_ID_UNKNOWN_ERROR ends in the same two words but sits under another
     * prefix.
     */
    public static final String CISCO_SESSION_UNKNOWN_ERROR = "cisco.session.unknown.error";
    
    // Строки используемые фильтром portal-filter
    public static final String PORTAL_FILTER_WORKTIME_EXPIRED = "portal-filter.worktime.expired";
    /**
     * Parallels FILTER_TRAFFIC_EXPIRED: the tail after the first segment is the same, but here the
     * first segment is hyphenated, so the two values never match each other.
     */
    public static final String PORTAL_FILTER_TRAFFIC_EXPIRED = "portal-filter.traffic.expired";
    /**
     * Hyphenated counterpart of FILTER_SESSION_TIME_EXPIRED. Choosing the FILTER_ constant instead
     * selects a different key and gives no compile error.
     */
    public static final String PORTAL_FILTER_SESSION_TIME_EXPIRED = "portal-filter.session.time.expired";
    /**
     * Hyphenated counterpart of FILTER_RELOAD_PROPERTIES_ERROR.
     * UTILS_LOAD_VIRTUAL_PORTAL_PROPERTIES_ERROR is another properties-error key under its own
     * prefix.
     */
    public static final String PORTAL_FILTER_RELOAD_PROPERTIES_ERROR = "portal-filter.reload.properties.error";
    /**
     * Its segments are mixed-case, and String equality is case-sensitive, so the capitals must be
     * kept. The tab after the semicolon lies outside the literal.
     */
    public static final String PORTALBEANS_PCRFCLIENTIMPL_IVOKEQUOTAREST_ERROR = "PortalBeans.PcrfClientImpl.ivokeQuotaRest.error";	
    /**
     * One hyphen-joined segment with no dot, whereas BACK is one plain word.
     */
    public static final String RIGHTS_RESERVED = "rights-reserved";
	/**
	 * The value of CHOOSE_TARIFF plus "-selector", joined by a hyphen and not a dot. It extends
	 * the same string but breaks the dotted pattern.
	 */
	public static final String CHOOSE_TARIFF_SELECTOR = "choose.tariff-selector";
	/**
	 * Extends the "error.message." branch shared with ERROR_MESSAGE_ALREADY_LOGGED_IN,
	 * ERROR_MESSAGE_DETAIL_EXPAND and others. The bare ERROR_MESSAGE key is a prefix of all of
	 * them yet a separate key.
	 */
	public static final String ERROR_MESSAGE_TRY_AGAIN = "error.message.try.again";


	//Сообщения для клиентских картинок
	public static final String CLIENT_IMAGE_NO_RIGHTS = "client-image.no-rights";
    /**
     * Second key of the "client-image." group. After its single dot, each key in this group joins
     * its words with hyphens.
     */
    public static final String CLIENT_IMAGE_UNKNOW_FILE = "client-image.unknow-file";
    /**
     * Like the rest of the group, a run of hyphenated words after "client-image.".
     */
    public static final String CLIENT_IMAGE_ONLY_IMAGE_FILES = "client-image.only-image-files";
    /**
     * Last "client-image." key. Its tail, like the others, is a single hyphenated segment.
     */
    public static final String CLIENT_IMAGE_CATALOG_NAME_ABCENT = "client-image.catalog-name-abcent";

//Сообщения для клиентской оплаты
    public static final String AUTH_COMMANDER_MAC_ADDRESS_ABCENT = "auth.commander.mac-address-abcent";
    /**
     * Sits directly under "auth.commander." with a hyphenated leaf, so it is not under
     * "auth.commander.tariff.", where AUTH_COMMANDER_TARIFF_PARAMETERS_ERROR lives.
     */
    public static final String AUTH_COMMANDER_TARIFF_ABCENT = "auth.commander.tariff-abcent";
    /**
     * Second hyphenated tariff leaf. Like AUTH_COMMANDER_TARIFF_ABCENT, it differs from the dotted
     * tariff key from the hyphen onward.
     */
    public static final String AUTH_COMMANDER_TARIFF_WRONG = "auth.commander.tariff-wrong";

  //Сообщения для клиентских ошибок загруженных в файлах
    public static final String FILE_TOOLS_LOADCLIENTPROPSWITHEXC_FILE_ERROR = "file-tools.loadClientPropsWithExc.file-error";
    /**
     * Same shape as the key just above: a hyphenated first segment, a camel-case middle segment
     * that must be kept exactly, and a hyphenated leaf.
     */
    public static final String FILE_TOOLS_LOADCLIENTPROPSWITHEXC_CATALOG_ERROR = "file-tools.loadClientPropsWithExc.catalog-error";
    /**
     * Third key under the same camel-case middle segment. The constant name uppercases that
     * segment without separators, so the name and the value differ in form.
     */
    public static final String FILE_TOOLS_LOADCLIENTPROPSWITHEXC_PORTAL_ABSENT = "file-tools.loadClientPropsWithExc.portal-absent";
    /**
     * Switches the middle segment to loadProperties; only the two keys here share it.
     */
    public static final String FILE_TOOLS_LOADPROPERTIES_FILE_NOTFOUND_ERROR = "file-tools.loadProperties.file-notfound-error";
    /**
     * Second loadProperties key; it differs from the previous one only in the leaf.
     */
    public static final String FILE_TOOLS_LOADPROPERTIES_FILE_READ_ERROR = "file-tools.loadProperties.file-read-error";
    /**
     * A plain dotted key outside every group above. No other key starts with the segment request.
     */
    public static final String REQUEST_PARAM_MANDATORY = "request.param.mandatory";

}
