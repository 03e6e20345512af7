/*
 * Removes stored tokens on a cron schedule read from the tokens.clearTimeout property. Each run
 * asks JwtRepository for the rows its expiry query reports, deletes them one at a time and logs
 * how many there were. The cut-off date is rebuilt on each run from the refresh-token lifetime in
 * tokens.lifetime.refresh.
 */
package org.cyberix.softwlc.doors.schedule;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.doors.model.Jwt;
import org.cyberix.softwlc.doors.repository.JwtRepository;
import org.cyberix.softwlc.doors.utils.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TokenExpirationScheduler {

    private static final Logger logger = LogManager.getLogger(TokenExpirationScheduler.class);
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yy:MM:dd HH:mm:ss");

    private final JwtRepository jwtRepository;
    @Value("${tokens.lifetime.refresh}")
    private Duration expirationTimeout;

    @Autowired
    public TokenExpirationScheduler(JwtRepository jwtRepository) {
        this.jwtRepository = jwtRepository;
    }


    @Scheduled(cron = "${tokens.clearTimeout}")
    public void deleteExpiredTokens() {
        logger.info("Delete expired token scheduler task started at {}",DATE_FORMAT.format(Date.from(Instant.now())));
        // The first argument is derived from the refresh lifetime at the moment of the run, and
        // the second is the current time.
        List<Jwt> jwtList = jwtRepository.findExpired(DateUtils.getIncreasedDateFromValue(expirationTimeout), Date.from(Instant.now()));
        for (Jwt jwt : jwtList) {
            // Each delete is a separate repository call, so rows removed before a failure stay
            // removed.
            jwtRepository.delete(jwt);
        }
        logger.info("Deleted {} tokens", jwtList.size());
    }
}
