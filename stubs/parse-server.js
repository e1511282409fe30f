// Stand-in for the app's Parse backend: the real parse-server on PostgreSQL, with the cloud code in
// cloud/main.js, and the seed rows of data/parse-seed.json loaded into each class that is empty.
// Usage: node parse-server.js (settings from the environment, see stubs/start).
const path = require('path');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://localhost:${port}/parse`;
const appId = 'gtdsmaaco';
const masterKey = 'gtdsmaaco-master-key';

// Whether a class holds any row (on PostgreSQL a plain count is only an estimate). The server
// answers a moment after it starts listening, so the question is asked again until it does.
async function hasRows(Parse, className) {
  for (let attempt = 0; ; attempt++) {
    try {
      return (await new Parse.Query(className).first({ useMasterKey: true })) !== undefined;
    } catch (e) {
      if (attempt >= 40) throw e;
      await new Promise((resolve) => setTimeout(resolve, 250));
    }
  }
}

async function seed() {
  const Parse = require('parse/node');
  Parse.initialize(appId, undefined, masterKey);
  Parse.serverURL = serverURL;
  Parse.allowCustomObjectId = true;
  const data = require('./data/parse-seed.json');
  for (const [className, rows] of Object.entries(data)) {
    if (await hasRows(Parse, className)) continue;
    for (const row of rows) await new Parse.Object(className).save(row, { useMasterKey: true });
    console.log(`seeded ${rows.length} ${className} rows`);
  }
}

ParseServer.startApp({
  databaseURI: process.env.PARSE_DATABASE_URI,
  cloud: path.join(__dirname, 'cloud/main.js'),
  appId,
  clientKey: 'gtdsmaaco-client-key',
  masterKey,
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL,
  publicServerURL: serverURL,
  port,
  mountPath: '/parse',
  directAccess: false,
  allowClientClassCreation: true,
  allowCustomObjectId: true,
  fileUpload: { enableForPublic: true },
  filesAdapter: '@parse/fs-files-adapter', // files and logs go below the working folder
  logLevel: process.env.PARSE_LOG_LEVEL || 'error',
})
  .then(seed)
  .then(() => console.log(`parse-server ready on ${serverURL}`))
  .catch((e) => {
    console.error(e);
    process.exit(1);
  });
